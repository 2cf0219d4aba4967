/*
 * Runs the codec's integer convolution on one OpenCL GPU. The constructor picks the GPU by its
 * position among all platforms' GPUs, creates a context and queue on it, and compiles the kernel.
 * Each dot call uploads the input, reuses a weight buffer kept per layer, launches one work item
 * per output value and reads the result back. close releases the cached weights and every handle,
 * and the constructor calls it itself when any setup step fails.
 */
package org.solbefen.strictjava;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

/** OpenCL GPU convolution port. Kernel {@value #SOURCE}. */
public class SolbeFenOpenCL implements SolbeFenCodec.Conv {
    cl_context context;          
    cl_command_queue queue;      
    cl_program program;          
    cl_kernel kernel;            
    /**
     * Keyed by layer identity, each buffer is filled from l.weights on first use and kept until
     * close.
     */
    final Map<SolbeFenCodec.Layer,cl_mem> weights=new IdentityHashMap<>();
    public String deviceName; cl_device_id device;
    /**
     * Work item i maps to output channel c, row y and column z, so h 4, w 5, i 27 gives c 1, y 1,
     * z 2. The window is centred by kh/2 and kw/2, and taps outside the image are skipped, which
     * acts as zero padding.
     */
    static final String SOURCE="__kernel void dot(__global const int *x,__global const int *weights,__global int *out,int ci,int co,int h,int w,int kh,int kw){int i=get_global_id(0);if(i>=co*h*w)return;int plane=h*w,c=i/plane,y=(i%plane)/w,z=i%w;int sum=0;for(int ch=0;ch<ci;ch++)for(int ky=0;ky<kh;ky++){int yy=y+ky-kh/2;if(yy<0||yy>=h)continue;for(int kx=0;kx<kw;kx++){int xx=z+kx-kw/2;if(xx>=0&&xx<w)sum+=x[ch*plane+yy*w+xx]*weights[((c*ci+ch)*kh+ky)*kw+kx];}}out[i]=sum;}";
    static void ok(int code){if(code!=0)throw new IllegalStateException("OpenCL error "+code);}
    /**
     * GPUs are numbered across platforms in enumeration order, and a parallel platform list lets
     * the context use the device's own platform. Platforms that report no GPU are skipped, and
     * trim drops the trailing NUL from the device name.
     */
    public SolbeFenOpenCL(int index){try{int[]n={0};ok(CL.clGetPlatformIDs(0,null,n));cl_platform_id[]p=new cl_platform_id[n[0]];ok(CL.clGetPlatformIDs(p.length,p,null));List<cl_device_id>devices=new ArrayList<>();List<cl_platform_id>platforms=new ArrayList<>();for(cl_platform_id pf:p){int e=CL.clGetDeviceIDs(pf,CL.CL_DEVICE_TYPE_GPU,0,null,n);if(e==CL.CL_DEVICE_NOT_FOUND)continue;ok(e);cl_device_id[]d=new cl_device_id[n[0]];ok(CL.clGetDeviceIDs(pf,CL.CL_DEVICE_TYPE_GPU,d.length,d,null));for(cl_device_id dev:d){devices.add(dev);platforms.add(pf);}}if(index<0||index>=devices.size())throw new IllegalArgumentException("No OpenCL GPU at index "+index+"; use CPU or install the GPU vendor driver");device=devices.get(index);long[]sz={0};ok(CL.clGetDeviceInfo(device,CL.CL_DEVICE_NAME,0,null,sz));byte[]b=new byte[(int)sz[0]];ok(CL.clGetDeviceInfo(device,CL.CL_DEVICE_NAME,b.length,Pointer.to(b),null));deviceName=new String(b).trim();int[]err={0};cl_context_properties props=new cl_context_properties();props.addProperty(CL.CL_CONTEXT_PLATFORM,platforms.get(index));context=CL.clCreateContext(props,1,new cl_device_id[]{device},null,null,err);ok(err[0]);queue=CL.clCreateCommandQueue(context,device,0,err);ok(err[0]);program=CL.clCreateProgramWithSource(context,1,new String[]{SOURCE},null,err);ok(err[0]);ok(CL.clBuildProgram(program,0,null,"-cl-std=CL1.2",null,null));kernel=CL.clCreateKernel(program,"dot",err);ok(err[0]);}catch(Throwable e){close();throw new IllegalStateException("OpenCL GPU initialization failed; CPU remains available",e);}}
    /**
     * Weights are read as [co][ci][kh][kw] and the input as [ci][h][w]. Scalar arguments 3 to 8
     * follow the kernel's parameter order, the global size equals out.length, and the blocking
     * read fills out before return. Only the per-call buffers are freed here.
     */
    @Override public int[] dot(int[] x,SolbeFenCodec.Layer l,int h,int w){int[]err={0};int[]out=new int[l.co*h*w];cl_mem input=null,output=null;try{cl_mem weight=weights.get(l);if(weight==null){weight=CL.clCreateBuffer(context,CL.CL_MEM_READ_ONLY|CL.CL_MEM_COPY_HOST_PTR,(long)l.weights.length*Integer.BYTES,Pointer.to(l.weights),err);ok(err[0]);weights.put(l,weight);}input=CL.clCreateBuffer(context,CL.CL_MEM_READ_ONLY|CL.CL_MEM_COPY_HOST_PTR,(long)x.length*Integer.BYTES,Pointer.to(x),err);ok(err[0]);output=CL.clCreateBuffer(context,CL.CL_MEM_WRITE_ONLY,(long)out.length*Integer.BYTES,null,err);ok(err[0]);ok(CL.clSetKernelArg(kernel,0,Sizeof.cl_mem,Pointer.to(input)));ok(CL.clSetKernelArg(kernel,1,Sizeof.cl_mem,Pointer.to(weight)));ok(CL.clSetKernelArg(kernel,2,Sizeof.cl_mem,Pointer.to(output)));int[]a={l.ci,l.co,h,w,l.kh,l.kw};for(int i=0;i<a.length;i++)ok(CL.clSetKernelArg(kernel,3+i,Sizeof.cl_int,Pointer.to(new int[]{a[i]})));ok(CL.clEnqueueNDRangeKernel(queue,kernel,1,null,new long[]{out.length},null,0,null,null));ok(CL.clEnqueueReadBuffer(queue,output,CL.CL_TRUE,0,(long)out.length*Integer.BYTES,Pointer.to(out),0,null,null));return out;}finally{if(output!=null)CL.clReleaseMemObject(output);if(input!=null)CL.clReleaseMemObject(input);}}
    /**
     * Null checks and cleared fields let this run on a partly built instance or more than once.
     */
    @Override public void close(){for(cl_mem weight:weights.values())CL.clReleaseMemObject(weight);weights.clear();if(kernel!=null){CL.clReleaseKernel(kernel);kernel=null;}if(program!=null){CL.clReleaseProgram(program);program=null;}if(queue!=null){CL.clReleaseCommandQueue(queue);queue=null;}if(context!=null){CL.clReleaseContext(context);context=null;}}
}
