/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames through an input Surface, fixed at
 * 1280×720, 60 fps, 800 kbps CBR Baseline, and turns each encoded access unit into a Frame. The
 * constructor tries each candidate codec, first with latency hints and then without, and starts a
 * background drain thread on the first one that configures and starts. That thread checks the
 * output format, keeps the latest SPS/PPS bytes, prepends them to keyframes, stamps capture and
 * sample times, and passes frames to the output consumer; failures go to the error consumer while
 * running. requestKeyframe is rate-limited, and close stops the loop, collects codec metrics and
 * releases the codec and surface.
 */
package cn.draridex.videolink;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Surface;

import cn.draridex.videolink.core.Frame;
import cn.draridex.videolink.core.Wire;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;

import org.json.JSONObject;

public final class VideoEncoder implements AutoCloseable {
    /**
     * Valid once the constructor returns; frames drawn into it are what the codec encodes. close
     * releases it and sets it to null.
     */
    public Surface surface;
    private final Stats stats;
    private final Consumer<Frame> output;
    private final Consumer<Exception> error;
    private MediaCodec codec;
    private Thread drain;
    /**
     * Assigned for every candidate tried, so after a successful constructor it holds the value for
     * the codec that started, which is what drainLoop checks.
     */
    private boolean declaredCbr;
    private volatile boolean running;
    private int frameId;
    private long lastKeyRequestNs;
    private byte[] config=new byte[0];
    /**
     * Maps the codec presentation time in microseconds to a capture time in nanoseconds, e.g.
     * 16,667 µs becomes 16,667,000 ns. drainLoop compares the result with System.nanoTime, so a
     * mapper must return values on that clock for the timestamp to be marked valid.
     */
    private volatile LongUnaryOperator captureTime=pts->pts*1000L;

    public VideoEncoder(Stats stats,boolean allowSoftware,Consumer<Frame> output,
                        Consumer<Exception> error,int operatingRate,boolean vendorLowLatency)throws Exception{
        this.stats=stats;
        this.output=output;
        this.error=error;
        Exception last=null;
        // The outer loop walks the codecs and the inner loop the two hint settings; every attempt
        // creates a fresh codec, and the last failure is chained into the exception thrown after
        // all attempts.
        for(MediaCodecInfo info:CodecSupport.candidates(true,allowSoftware)){
            declaredCbr=info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .getEncoderCapabilities().isBitrateModeSupported(
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            if(!declaredCbr)stats.log("驱动未声明CBR，尝试固定模式2；必须在输出格式确认，否则失败: "+info.getName());
            if(!info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .getVideoCapabilities().areSizeAndRateSupported(1280,
                            720,60.0))
                stats.log("驱动未声明720p60能力，仍请求固定60并以实测FPS判定是否达标: "+info.getName());
            // The second pass leaves out latency, priority and operating rate, so a codec whose
            // configure rejects those keys still gets a plain attempt.
            for(boolean latencyHint:new boolean[]{true,false}){
                try{
                    codec=MediaCodec.createByCodecName(info.getName());
                    if(android.os.Build.VERSION.SDK_INT>=31)
                        stats.log("编码器公开vendor参数: "+codec.getSupportedVendorParameters());
                    MediaFormat format=MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC,1280,720);
                    format.setInteger(MediaFormat.KEY_BIT_RATE,800000);
                    // CBR is requested even when it is not declared; drainLoop then requires the
                    // output format to confirm the mode.
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE,60);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                    format.setInteger(MediaFormat.KEY_LEVEL,
                            MediaCodecInfo.CodecProfileLevel.AVCLevel32);
                    if(android.os.Build.VERSION.SDK_INT>=29){
                        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES,0);
                        format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER,60.0F);
                    }
                    if(latencyHint){
                        format.setInteger(MediaFormat.KEY_LATENCY,0);
                        format.setInteger(MediaFormat.KEY_PRIORITY,0);
                        format.setInteger(MediaFormat.KEY_OPERATING_RATE,operatingRate);
                    }
                    // Below SDK 31 this flag has no effect. A vendor key missing from the
                    // supported list throws, and the catch below counts it as a failed attempt for
                    // this codec and hint.
                    if(vendorLowLatency){
                        if(android.os.Build.VERSION.SDK_INT>=31){
                            String[]keys={"vendor.mtk.ext.venc.wfd.feature-on",
                                    "vendor.mtk.ext.venc.wfd.low-latency-enabled"};
                            for(String key:keys){
                                if(!codec.getSupportedVendorParameters().contains(key))
                                    throw new IllegalStateException("实验低延迟参数不受支持: "+key);
                                format.setInteger(key,1);
                            }
                            codec.subscribeToVendorParameters(Arrays.asList(keys));
                            stats.log("实验性MTK WFD低延迟请求，需核对实际输出与解码");
                        }
                    }
                    // The input surface has to be created after configure and before start, as
                    // MediaCodec requires.
                    codec.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
                    surface=codec.createInputSurface();
                    codec.start();
                    stats.encoder=info.getName();
                    stats.hardwareEncoder=CodecSupport.hardware(info);
                    // Zero records that no operating rate was requested on this attempt.
                    stats.encoderOperatingRate=latencyHint?operatingRate:0;
                    stats.log("编码器 "+info.getName()+"：1280×720 / 60 / CBR 800000 / Baseline；低延迟提示="+latencyHint);
                    // running is set before the thread starts, so drainLoop does not exit on its
                    // first check.
                    running=true;drain=new Thread(this::drainLoop,"h264-encoder");drain.start();
                    return;
                }catch(Exception e){last=e;stats.log("编码器配置失败 "+info.getName()+": "+e.getMessage());
                    if(codec!=null)try{codec.release();}catch(Exception ignored){}
                    codec=null;if(surface!=null){surface.release();surface=null;}}
            }
        }
        throw new IllegalStateException("设备没有可用的 720p60 H.264 CBR 800kbps "+(allowSoftware?"":"硬件")+"编码器；未降级参数",last);
    }

    public void setCaptureTime(LongUnaryOperator mapper){captureTime=mapper;}

    /**
     * Synchronized so the throttle check and the timestamp update happen together. Requests at 0,
     * 100 and 350 ms: the first and third reach the codec, the second is only counted as
     * suppressed.
     */
    public synchronized void requestKeyframe(){
        if(!running)return;
        long now=System.nanoTime();
        if(now-lastKeyRequestNs<300_000_000L){synchronized(stats){stats.suppressedKeyframeRequests++;}return;}
        lastKeyRequestNs=now;
        synchronized(stats){stats.keyframeRequests++;}
        // A failure is logged only while running, so errors caused by a concurrent close stay
        // silent.
        try{Bundle args=new Bundle();args.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME,0);codec.setParameters(args);}
        catch(Exception e){if(running)stats.log("请求 IDR: "+e.getMessage());}
    }

    private void drainLoop(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
        try{
            while(running){
                // The 10 ms timeout makes the loop recheck running at least that often when no
                // output arrives.
                int index=codec.dequeueOutputBuffer(info,10_000);
                if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    MediaFormat format=codec.getOutputFormat();stats.outputFormat=format.toString();
                    stats.log("编码输出: "+format);
                    if(format.getInteger(MediaFormat.KEY_WIDTH)!=1280||
                            format.getInteger(MediaFormat.KEY_HEIGHT)!=720)
                        throw new IllegalStateException("编码器改变了分辨率，测试终止");
                    // If the output reports a mode it must be CBR; if it reports none, the next
                    // check accepts that only when the driver declared CBR.
                    if(format.containsKey(MediaFormat.KEY_BITRATE_MODE)&&
                            format.getInteger(MediaFormat.KEY_BITRATE_MODE)!=
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                        throw new IllegalStateException("编码器没有采用 CBR，测试终止");
                    if(!declaredCbr&&!format.containsKey(MediaFormat.KEY_BITRATE_MODE))
                        throw new IllegalStateException("驱动既未声明CBR，也未返回CBR输出模式，不能确认固定码率控制");
                    // csd-0 and csd-1 are joined into one config block; with no csd-1 the block is
                    // SPS alone.
                    ByteBuffer sps=format.getByteBuffer("csd-0"),pps=format.getByteBuffer("csd-1");
                    if(sps!=null)config=concat(bytes(sps),pps==null?new byte[0]:bytes(pps));
                    continue;
                }
                if(index<0)continue;
                // The sample time is taken as soon as a buffer is dequeued, before copying.
                long sample=System.nanoTime();
                ByteBuffer buffer=codec.getOutputBuffer(index);
                byte[]encoded=new byte[info.size];
                if(buffer!=null&&info.size>0){buffer.position(info.offset);buffer.limit(info.offset+info.size);buffer.get(encoded);}
                int flags=info.flags;long pts=info.presentationTimeUs;
                // The bytes are already copied, so the buffer goes back to the codec before
                // further work.
                codec.releaseOutputBuffer(index,false);
                // Config buffers replace the stored SPS/PPS and are not emitted as frames.
                if((flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0){if(encoded.length>0)config=encoded;continue;}
                if(encoded.length==0)continue;
                boolean keyframe=(flags&MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0;
                // Each keyframe carries the latest config, so a receiver can begin decoding at any
                // keyframe.
                if(keyframe)encoded=concat(config,encoded);
                // The limit applies after the config bytes are prepended.
                if(encoded.length>Wire.MAX_FRAME)throw new IllegalStateException("单帧超过协议上限 256 KiB");
                long capture=captureTime.applyAsLong(pts);
                // E.g. sample 10.00 s and capture 9.98 s gives 20 ms, valid; capture 4.00 s gives
                // 6 s, so the frame is still sent but without the valid flag.
                boolean valid=capture>0&&capture<=sample&&sample-capture<5_000_000_000L;
                // frameId is touched only by this thread and counts emitted frames, not dequeued
                // buffers.
                Frame frame=new Frame(frameId++,(keyframe?Frame.KEY:0)|(valid?Frame.TIMESTAMP_VALID:0),
                        capture,sample,encoded);
                stats.encoded(frame);output.accept(frame);
            }
        }catch(Exception e){if(running)error.accept(e);}
    }

    /**
     * duplicate leaves the source buffer's position unchanged.
     */
    private static byte[] bytes(ByteBuffer source){ByteBuffer copy=source.duplicate();byte[]value=new byte[copy.remaining()];copy.get(value);return value;}
    private static byte[] concat(byte[]a,byte[]b){byte[]value=new byte[a.length+b.length];System.arraycopy(a,0,value,0,a.length);System.arraycopy(b,0,value,a.length,b.length);return value;}
    /**
     * The error consumer runs on the drain thread, so a close called from there skips the join
     * rather than wait on itself; otherwise it waits up to 1.5 s. Only metric keys containing
     * latency, queue, rate or frame are kept.
     */
    @Override public void close(){running=false;if(drain!=null&&drain!=Thread.currentThread()){try{drain.join(1500);}catch(InterruptedException e){Thread.currentThread().interrupt();}}if(codec!=null){try{
        PersistableBundle metrics=codec.getMetrics();
        JSONObject values=new JSONObject();for(String key:metrics.keySet())
            if(key.contains("latency")||key.contains("queue")||key.contains("rate")||key.contains("frame"))
                values.put(key,metrics.get(key));
        stats.encoderMetrics=values;
    }catch(Exception e){stats.log("编码器诊断不可用: "+e.getMessage());}
    // A failing stop is ignored so release still runs, and the surface is released after the
    // codec.
    try{codec.stop();}catch(Exception ignored){}codec.release();codec=null;}if(surface!=null){surface.release();surface=null;}}
}
