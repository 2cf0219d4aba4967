/*
 * Runs the codec's network graph on an OpenCL device and keeps intermediate tensors in device
 * memory, so data is copied back to the host only through download. The constructor builds one
 * program from four joined kernel sources and creates each kernel by name. Graph operations then
 * take scratch buffers from a best-fit pool and launch kernels through launch and args. Callers
 * free the whole pool with begin at the start of each pass. Layer weights, the activation table and
 * resize axis tables are uploaded once and kept until close, and a two-buffer frame history stays
 * on the device between calls.
 */
package org.solbefen.strictjava;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;

public class SolbeFenOpenCLResident extends SolbeFenOpenCL implements SolbeFenCodec.Graph {
 /**
  * Pool entry: the device buffer, its allocated size and whether the current pass has handed it
  * out.
  */
 static class Buffer{cl_mem mem;long bytes;boolean used;Buffer(cl_mem a,long b){mem=a;bytes=b;}}
 /**
  * Device payload of a tensor made of two tensors; release frees both halves, and convolution
  * reads them as previous and current input.
  */
 static class Pair{SolbeFenCodec.Tensor first,second;Pair(SolbeFenCodec.Tensor a,SolbeFenCodec.Tensor b){first=a;second=b;}}
 cl_program graphProgram;Map<String,cl_kernel>kernels=new HashMap<>();
 /**
  * Keyed by identity, so each Layer object gets its own uploaded weights even when two layers are
  * equal.
  */
 final List<Buffer>pool=new ArrayList<>();final Map<SolbeFenCodec.Layer,cl_mem[]>layerBuffers=new IdentityHashMap<>();
 /**
  * guard is a one-int buffer created as zero and passed to the maxparts and pack kernels; histA
  * holds the newest history after each advance and histB is the spare.
  */
 cl_mem table,histA,histB,guard;int histPlane,histCount;boolean historyValid=false;public boolean dp4a;
 /**
  * Any failure, including a missing resource, first releases whatever was already created through
  * close and is then rethrown wrapped in IllegalStateException.
  */
 public SolbeFenOpenCLResident(int index){super(index);try{
// The sources are joined into one string so the resident kernels can use code from the scalar,
// portable and entropy files. The vendor name is read in two calls: the first gets its byte length
// and the second gets the bytes.
int[]err=new int[1];graphProgram=CL.clCreateProgramWithSource(context,1,new String[]{resource("scalar.cl")+resource("portable.cl")+resource("entropy.cl")+resource("resident.cl")},null,err);ok(err[0]);long[]size=new long[1];ok(CL.clGetDeviceInfo(device,CL.CL_DEVICE_VENDOR,0,null,size));byte[]vendor=new byte[(int)size[0]];ok(CL.clGetDeviceInfo(device,CL.CL_DEVICE_VENDOR,vendor.length,Pointer.to(vendor),null));
// DP4A is only tried on NVIDIA devices; a failed build falls back to the portable kernels.
dp4a=new String(vendor).contains("NVIDIA")&&!Boolean.getBoolean("solbefen.disable.dp4a");int built=CL.clBuildProgram(graphProgram,0,null,"-cl-std=CL1.2"+(dp4a?" -D NVIDIA_DP4A=1":""),null,null);if(built!=CL.CL_SUCCESS&&dp4a){dp4a=false;built=CL.clBuildProgram(graphProgram,0,null,"-cl-std=CL1.2",null,null);}if(built!=CL.CL_SUCCESS){CL.clGetProgramBuildInfo(graphProgram,device,CL.CL_PROGRAM_BUILD_LOG,0,null,size);byte[]log=new byte[(int)size[0]];CL.clGetProgramBuildInfo(graphProgram,device,CL.CL_PROGRAM_BUILD_LOG,log.length,Pointer.to(log),null);throw new IllegalStateException(new String(log));}for(String name:new String[]{"maxparts","scalevalue","pack","conv","pool","up","portable_up","history_shift","history_features","pixels","cdf","rans","prefix","symbols","escape_count","escape_scatter"}){cl_kernel k=CL.clCreateKernel(graphProgram,name,err);ok(err[0]);kernels.put(name,k);}if(dp4a&&!Boolean.getBoolean("solbefen.disable.mma")){cl_kernel k=CL.clCreateKernel(graphProgram,"conv_mma",err);ok(err[0]);kernels.put("conv_mma",k);}guard=create(4,Pointer.to(new int[]{0}));}
 catch(Throwable t){close();throw new IllegalStateException("Resident GPU setup failed",t);}}
 static String resource(String n)throws IOException{try(InputStream in=SolbeFenOpenCLResident.class.getResourceAsStream("/solbefen/"+n)){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]b=new byte[8192];int r;while((r=in.read(b))!=-1)out.write(b,0,r);return new String(out.toByteArray(),StandardCharsets.UTF_8);}}
 /**
  * Sizes under 4 bytes are raised to 4, so an empty tensor or table still gets a valid buffer; a
  * non-null host pointer is copied in when the buffer is created.
  */
 cl_mem create(long bytes,Pointer host){int[]err=new int[1];cl_mem m=CL.clCreateBuffer(context,CL.CL_MEM_READ_WRITE|(host!=null?CL.CL_MEM_COPY_HOST_PTR:0L),Math.max(4,bytes),host,err);ok(err[0]);return m;}
 /**
  * Best fit: the smallest unused buffer that is large enough is chosen. With free buffers of 100
  * and 4096 bytes, a 64-byte request takes the 100-byte one. Buffers are never shrunk or freed
  * before close, so the pool only grows.
  */
 cl_mem alloc(long bytes){Buffer best=null;for(Buffer b:pool)if(!b.used&&b.bytes>=bytes&&(best==null||b.bytes<best.bytes))best=b;if(best!=null){best.used=true;return best.mem;}Buffer b=new Buffer(create(bytes,null),bytes);b.used=true;pool.add(b);return b.mem;}
 /**
  * Only pool buffers are affected; a buffer not in the pool, such as a layer weight buffer, is
  * ignored.
  */
 void release(cl_mem m){for(Buffer b:pool)if(b.mem==m){b.used=false;return;}}
 void release(SolbeFenCodec.Tensor x){if(x.device instanceof Pair p){release(p.first);release(p.second);}else if(x.device!=null)release((cl_mem)x.device);}
 /**
  * scratchBytes counts every pool buffer, in use or not; historyBytes doubles the per-set size
  * once the spare history buffer exists.
  */
 public long scratchBytes(){long r=0;for(Buffer b:pool)r+=b.bytes;return r;}public long historyBytes(){return (long)histPlane*histCount*4L*(histB==null?1:2);}
 /**
  * Frees every pool buffer at once, so tensors from an earlier pass must not be read after this
  * call.
  */
 @Override public void begin(){for(Buffer b:pool)b.used=false;}
 /**
  * Sets arguments in order by index: cl_mem as a handle, Float as a 4-byte float, and anything
  * else cast to Integer as a 4-byte int.
  */
 void args(cl_kernel k,Object... a){for(int i=0;i<a.length;i++){Object x=a[i];if(x instanceof cl_mem)ok(CL.clSetKernelArg(k,i,Sizeof.cl_mem,Pointer.to((cl_mem)x)));else if(x instanceof Float)ok(CL.clSetKernelArg(k,i,4,Pointer.to(new float[]{(Float)x})));else ok(CL.clSetKernelArg(k,i,4,Pointer.to(new int[]{(Integer)x})));}}
 /**
  * The global size is rounded up to a multiple of the 256-wide work group, so 1000 threads launch
  * 1024 work items in four groups.
  */
 void launch(String name,int threads,Object... a){cl_kernel k=kernels.get(name);args(k,a);ok(CL.clEnqueueNDRangeKernel(queue,k,1,null,new long[]{((threads+255L)/256L)*256L},new long[]{256},0,null,null));}
 /**
  * A host tensor is uploaded with a blocking write into a pool buffer. The buffer is not stored
  * back into x, so every call on the same host tensor uploads it again.
  */
 cl_mem device(SolbeFenCodec.Tensor x){if(x.device!=null)return (cl_mem)x.device;cl_mem m=alloc((long)x.data.length*4L);ok(CL.clEnqueueWriteBuffer(queue,m,true,0,(long)x.data.length*4L,Pointer.to(x.data),0,null,null));return m;}
 /**
  * A host-backed tensor returns its own array without copying; otherwise c*h*w floats are read
  * back with a blocking read.
  */
 @Override public float[]download(SolbeFenCodec.Tensor x){if(x.data!=null)return x.data;float[]y=new float[x.c*x.h*x.w];ok(CL.clEnqueueReadBuffer(queue,(cl_mem)x.device,true,0,(long)y.length*4L,Pointer.to(y),0,null,null));return y;}
 @Override public SolbeFenCodec.Tensor convolution(SolbeFenCodec.Tensor x,SolbeFenCodec.Layer L,int act,int[]lut){return convolution(x,L,act,lut,false);}
 // Quantizes the input to int8 with a shared scale, packs four channels per int and runs the int8 convolution.
 SolbeFenCodec.Tensor convolution(SolbeFenCodec.Tensor x,SolbeFenCodec.Layer L,int act,int[]lut,boolean consume){int plane=x.h*x.w,total=plane*x.c,padded=(x.c+3)/4;Pair pair=x.device instanceof Pair p?p:null;cl_mem previous=pair==null?device(x):device(pair.first),current=pair==null?previous:device(pair.second);int channels=pair==null?x.c:pair.first.c;cl_mem partials=alloc(4096),scale=alloc(4),packed=alloc((long)plane*padded*8);int parts=Math.min(1024,(total+255)/256);launch("maxparts",parts*256,previous,current,partials,total,channels*plane,guard);launch("scalevalue",256,partials,scale,parts);launch("pack",plane*padded,previous,current,scale,packed,plane,x.c,channels,guard);if(consume)release(x);cl_mem out=alloc((long)plane*L.co*4);cl_mem[]weights=layerBuffers.get(L);if(weights==null){int[]packedW=new int[L.co*L.kh*L.kw*padded];for(int o=0;o<L.co;o++)for(int i=0;i<L.ci;i++)for(int u=0;u<L.kh;u++)for(int v=0;v<L.kw;v++){int value=L.weights[((o*L.ci+i)*L.kh+u)*L.kw+v]&255;packedW[((o*L.kh+u)*L.kw+v)*padded+i/4]|=value<<8*(i%4);}weights=new cl_mem[]{create(packedW.length*4L,Pointer.to(packedW)),create(L.exponents.length*4L,Pointer.to(L.exponents)),create(L.bias.length*4L,Pointer.to(L.bias))};layerBuffers.put(L,weights);}if(table==null)table=create((long)lut.length*4,Pointer.to(lut));boolean mma=kernels.containsKey("conv_mma");cl_kernel k=kernels.get(mma?"conv_mma":"conv");args(k,packed,weights[0],out,scale,weights[1],weights[2],table,x.h,x.w,padded,L.co,L.kh,L.kw,act);ok(CL.clEnqueueNDRangeKernel(queue,k,2,null,mma?new long[]{((plane+15L)/16)*32,(L.co+7L)/8}:new long[]{((plane+31L)/32)*8,((L.co+15L)/16)*8},mma?new long[]{32,1}:new long[]{8,8},0,null,null));release(partials);release(scale);release(packed);return new SolbeFenCodec.Tensor(null,out,L.co,x.h,x.w);}
 /**
  * Output height and width are halved with integer division, so a 3-channel 5x7 input gives 3*2*3
  * = 18 outputs.
  */
 @Override public SolbeFenCodec.Tensor pool(SolbeFenCodec.Tensor x){int n=x.c*(x.h/2)*(x.w/2);cl_mem m=alloc((long)n*4);launch("pool",n,device(x),m,x.c,x.h,x.w);return new SolbeFenCodec.Tensor(null,m,x.c,x.h/2,x.w/2);}
 @Override public SolbeFenCodec.Tensor up(SolbeFenCodec.Tensor x){int n=x.c*x.h*x.w*4;cl_mem m=alloc((long)n*4);launch("up",n,device(x),m,x.c,x.h,x.w);return new SolbeFenCodec.Tensor(null,m,x.c,x.h*2,x.w*2);}
 /**
  * Axis tables cached by a "h:w:nh:nw" key, shared by all channels and calls with the same
  * geometry.
  */
 final Map<String,cl_mem>axes=new HashMap<>();
 /**
  * The table holds 4 ints per output row followed by 4 per output column: rows fill the first nh*4
  * ints and columns start at nh*4. The last argument is 1 only for an exact doubling, such as
  * 16x16 to 32x32.
  */
 @Override public SolbeFenCodec.Tensor resize(SolbeFenCodec.Tensor x,int nh,int nw){String key=x.h+":"+x.w+":"+nh+":"+nw;cl_mem axis=axes.get(key);if(axis==null){int[]data=Arrays.copyOf(PortableResize.axis(x.h,nh),(nh+nw)*4);System.arraycopy(PortableResize.axis(x.w,nw),0,data,nh*4,nw*4);axis=create((long)data.length*4,Pointer.to(data));axes.put(key,axis);}cl_mem m=alloc((long)x.c*nh*nw*4);launch("portable_up",x.c*nh*nw,device(x),m,axis,x.c,x.h,x.w,nh,nw,nh==2*x.h&&nw==2*x.w?1:0);return new SolbeFenCodec.Tensor(null,m,x.c,nh,nw);}
 /**
  * Channels are outermost in the buffer, so joining on channels is two copies: a at offset 0, then
  * b right after it. Two channels of 4x4 put b at byte 128.
  */
 @Override public SolbeFenCodec.Tensor cat(SolbeFenCodec.Tensor a,SolbeFenCodec.Tensor b){SolbeFenCodec.require(a.h==b.h&&a.w==b.w,"Concat geometry");long bytesA=(long)a.c*a.h*a.w*4,bytesB=(long)b.c*b.h*b.w*4;cl_mem m=alloc(bytesA+bytesB);ok(CL.clEnqueueCopyBuffer(queue,device(a),m,0,0,bytesA,0,null,null));ok(CL.clEnqueueCopyBuffer(queue,device(b),m,0,bytesA,bytesB,0,null,null));return new SolbeFenCodec.Tensor(null,m,a.c+b.c,a.h,a.w);}
 /**
  * Only clears the flag; the next advanceHistory fills every slot with its frame again.
  */
 @Override public void resetHistory(){historyValid=false;}
 // Keeps the last frames on the device; each call shifts them by one plane into the spare buffer and swaps.
 @Override public void advanceHistory(float[]cur,int window){int plane=cur.length;if(histA==null||histPlane!=plane||histCount!=window){if(histA!=null)CL.clReleaseMemObject(histA);if(histB!=null)CL.clReleaseMemObject(histB);histA=create((long)plane*window*4,null);histB=create((long)plane*window*4,null);histPlane=plane;histCount=window;historyValid=false;}long bytesPlane=(long)plane*4;if(!historyValid){ok(CL.clEnqueueWriteBuffer(queue,histA,true,0,bytesPlane,Pointer.to(cur),0,null,null));for(int r=0;r<window;r++)ok(CL.clEnqueueCopyBuffer(queue,histA,histB,0,bytesPlane*r,bytesPlane,0,null,null));}else{if(window>1)ok(CL.clEnqueueCopyBuffer(queue,histA,histB,bytesPlane,0,bytesPlane*(window-1),0,null,null));ok(CL.clEnqueueWriteBuffer(queue,histB,true,bytesPlane*(window-1),bytesPlane,Pointer.to(cur),0,null,null));}cl_mem t=histA;histA=histB;histB=t;historyValid=true;}
 /**
  * Reads histA, which holds the newest history after the swap in advanceHistory; the window and
  * plane size must match the last advance.
  */
 @Override public SolbeFenCodec.Tensor historyFeatures(int window,int h,int w,float mean,float scale){SolbeFenCodec.require(historyValid&&histCount==window&&histPlane==h*w,"GPU history missing");cl_mem m=alloc((long)window*h*w*4);launch("history_features",window*h*w,histA,m,h*w,window,mean,scale);return new SolbeFenCodec.Tensor(null,m,window,h,w);}
 /**
  * Waits for queued work before releasing anything, so no running kernel uses a freed buffer. The
  * constructor's catch also calls this, so each handle is checked for null because setup may have
  * stopped before creating it.
  */
 @Override public void close(){if(queue!=null)CL.clFinish(queue);if(axes!=null){for(cl_mem m:axes.values())CL.clReleaseMemObject(m);axes.clear();}if(kernels!=null){for(cl_kernel k:kernels.values())CL.clReleaseKernel(k);kernels.clear();}if(pool!=null){for(Buffer b:pool)CL.clReleaseMemObject(b.mem);pool.clear();}if(layerBuffers!=null){for(cl_mem[]ms:layerBuffers.values())for(cl_mem m:ms)CL.clReleaseMemObject(m);layerBuffers.clear();}if(table!=null){CL.clReleaseMemObject(table);table=null;}if(histA!=null){CL.clReleaseMemObject(histA);histA=null;}if(histB!=null){CL.clReleaseMemObject(histB);histB=null;}if(guard!=null){CL.clReleaseMemObject(guard);guard=null;}if(graphProgram!=null){CL.clReleaseProgram(graphProgram);graphProgram=null;}super.close();}
}
