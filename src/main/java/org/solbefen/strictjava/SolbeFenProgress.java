/*
 * Shows a modeless Swing dialog with decoding progress and lets the user stop decoding. A cancel
 * from the button or the window close button sets a shared flag and interrupts the registered
 * worker thread. The worker calls update, which limits refreshes to one every 100 ms and posts
 * label and bar changes to the event thread. close disposes the dialog on that thread.
 */
package org.solbefen.strictjava;

import ij.IJ;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Swing progress dialog with a cancel button; progress updates are posted to the EDT. */
public class SolbeFenProgress implements SolbeFenCodec.Progress {
 /**
  * Read by the decoding side and by queued UI updates; it is never reset once set.
  */
 final AtomicBoolean cancelled=new AtomicBoolean();
 /**
  * No owner frame, and false makes the dialog modeless, so it does not block the caller.
  */
 final JDialog dialog=new JDialog((Frame)null,"XERO decoding",false);
 /**
  * A range of 0 to 1000 shows progress in tenths of a percent.
  */
 final JProgressBar bar=new JProgressBar(0,1000);
 final JLabel status=new JLabel("Loading model…"),detail=new JLabel(" ");
 final JButton cancel=new JButton("Cancel");
 final long started=System.nanoTime();long lastUpdate=0;
 /**
  * Set from outside; cancel reads it once and interrupts that thread.
  */
 volatile Thread worker;
 /**
  * Closing the window does nothing by default, so the close button goes through cancel like the
  * button does. The bar stays indeterminate until the first update.
  */
 public SolbeFenProgress(int first,int last,String provider){dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);JPanel p=new JPanel();p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));p.setBorder(BorderFactory.createEmptyBorder(18,20,18,20));p.add(new JLabel("Frames "+first+"–"+last+" · "+provider));p.add(Box.createVerticalStrut(12));bar.setStringPainted(true);bar.setIndeterminate(true);p.add(bar);p.add(Box.createVerticalStrut(10));p.add(status);p.add(detail);p.add(Box.createVerticalStrut(12));p.add(cancel);cancel.addActionListener(e->cancel());dialog.addWindowListener(new WindowAdapter(){@Override public void windowClosing(WindowEvent e){cancel();}});dialog.setContentPane(p);dialog.setSize(520,205);dialog.setLocationRelativeTo(IJ.getInstance());dialog.setVisible(true);}
 /**
  * The button is disabled so later clicks have no effect.
  */
 void cancel(){cancelled.set(true);cancel.setEnabled(false);status.setText("Cancelling; no partial image will be opened…");Thread t=worker;if(t!=null)t.interrupt();}
 /**
  * Skips calls within 100 ms of the last one unless done has reached total. ETA is
  * elapsed*(total-done)/done: 25 of 100 after 10 s gives 30 s and a bar value of 250. Updates
  * still queued after a cancel do nothing, so the cancelling text stays.
  */
 @Override public void update(int done,int total,int frame,String stage){long now=System.nanoTime();if(done<total&&now-lastUpdate<100_000_000L)return;lastUpdate=now;double elapsed=(now-started)/1e9;double eta=done>0?elapsed*(total-done)/done:Double.NaN;SwingUtilities.invokeLater(()->{if(cancelled.get())return;bar.setIndeterminate(false);bar.setValue(total==0?0:(int)(1000L*done/total));bar.setString(String.format("%.1f%%",100.0*done/Math.max(1,total)));status.setText(stage+" · frame "+frame);detail.setText(String.format("%d / %d processed · %.1f s elapsed%s",done,total,elapsed,Double.isFinite(eta)?String.format(" · ~%.1f s remaining",eta):""));});}
 public void close(){SwingUtilities.invokeLater(()->dialog.dispose());}
}
