/*
 * Collects the video pipeline's stage counters, per-frame latency samples and an event log under
 * one lock, and turns them into a JSON report or a ZIP export. Pipeline threads report stages in
 * order: input, encoder submit, encode, receive, decode, render. Render calls add one latency
 * sample per frame. snapshot() folds those samples into windowed distributions and rate figures.
 * export() writes the same snapshot plus raw per-frame rows, so both views share state and rate
 * baselines. The volatile fields are plain settings and readings that other threads set directly
 * without the lock.
 */
package cn.draridex.videolink;

import android.os.Build;
import android.util.Log;

import cn.draridex.videolink.core.Frame;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线程安全的统计聚合器：各阶段计数、延迟样本、事件日志，以及 JSON 快照和 ZIP 导出。
 */
public final class Stats {
    /**
     * One rendered frame's timings in milliseconds, with time in session seconds. NaN marks a
     * stage that could not be measured, and both the report and the CSV skip or blank it.
     */
    private static final class Sample {
        final int id; final double time,e2e,encode,network,decode,queue,uncertainty,decodeOutput,decodedE2e;
        /**
         * The constructor's parameter order does not follow the field order: the byte size comes
         * after uncertainty, then decode-output and decoded end-to-end. Callers must match this
         * order.
         */
        final int size; Sample(int id,double t,double e,double en,double n,double d,double q,double u,int s,
        double o,double g){this.id=id;time=t;e2e=e;encode=en;network=n;decode=d;queue=q;uncertainty=u;size=s;decodeOutput=o;decodedE2e=g;}
    }
    public final String mode,source;
    public volatile String encoder="尚未启动", decoder="尚未启动", camera="GPU 合成画面",
            outputFormat="", state="准备中", error="";
    public volatile String transport="单机内存"; public volatile double relayRttMs=Double.NaN, previewFps;
    public volatile JSONObject encoderMetrics=new JSONObject();
    public volatile boolean hardwareEncoder, hardwareDecoder, lowLatencyDecoder, senderPreview, tcpNoDelay;
    public volatile int thermalStatus,encoderOperatingRate; public volatile double screenHz;
    public long inputFrames, encodedFrames, encodedBytes, receivedFrames, receivedBytes,
        decodedFrames, renderedFrames, queueDrops, frameGaps, incompleteFrames;
    public long encodedKeyframes,keyframeRequests,suppressedKeyframeRequests,authFailures,lateFrames,
        encodedTimestampFrames,evictedSamples,invalidTimes,renderTimestampEchoes;
    public volatile long previewQueueDrops;
    public double inputFps,encodedFps,receivedFps,decodedFps,renderedFps,payloadKbps,receiveKbps,wireTxKbps,wireRxKbps;
    public long udpTxBytes,udpRxBytes;
    public final long startNs = System.nanoTime();
    private long lastNs = startNs, lastInput, lastEnc, lastRecv, lastDec, lastRendered, lastBytes, lastRxBytes, lastTx,lastRx;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /** 采集到编码输出的耗时样本：{会话秒, 毫秒}。 */
    private final ArrayDeque<double[]> encoderSamples=new ArrayDeque<>();
    /** 输入提交到编码输出的耗时样本，按 PTS 与 submissions 对账。 */
    private final ArrayDeque<double[]> encoderInputSamples=new ArrayDeque<>();
    /**
     * Maps a submission PTS to its submit nanoseconds. Insertion order makes the first key the
     * oldest, which is the one the 240-entry cap drops.
     */
    private final LinkedHashMap<Long,Long> submissions=new LinkedHashMap<>();
    /**
     * Holds at most 200 lines with session timestamps; older lines are dropped first.
     */
    private final ArrayDeque<String> events = new ArrayDeque<>();

    public Stats(String mode,String source){this.mode=mode;this.source=source;}
    public synchronized void log(String message){
        events.add(String.format(Locale.US, "%.3fs %s", (System.nanoTime()-startNs)/1e9, message));
        while(events.size()>200)events.removeFirst(); Log.i("VideoLinkLab", message);
    }
    public synchronized void input(){inputFrames++;}
    public synchronized void encoderSubmitted(long pts,long nanos){
        // If a PTS repeats, the entry is overwritten. It keeps its original place in insertion
        // order, so it is evicted no sooner than before.
        submissions.put(pts,nanos); while(submissions.size()>240)submissions.remove(submissions.keySet().iterator().next());
    }
    public synchronized void encoded(Frame f){
        encodedFrames++; encodedBytes+=f.data.length; if(f.key())encodedKeyframes++;
        // The lookup key is the capture time in nanoseconds divided by 1000. A submission only
        // matches if the caller passed its PTS in that same microsecond unit, and a match is
        // removed so it is counted once.
        Long submit=submissions.remove(f.captureNs/1000L);
        if(submit!=null&&f.encodedNs>=submit){
            // The entry stores session seconds, latency in ms, submit ns, encoded ns and frame id.
            // export() reads them back by these positions.
            encoderInputSamples.addLast(new double[]{(System.nanoTime()-startNs)/1e9,
                    (f.encodedNs-submit)/1e6,submit,f.encodedNs,f.id});
        }
        while(encoderInputSamples.size()>1800)encoderInputSamples.removeFirst();
        // This is capture-to-encoded latency, kept apart from submit-to-encoded. For example,
        // capture at 1,000,000 ns and encode at 9,000,000 ns gives 8.0 ms.
        if(f.validTimestamp()&&f.encodedNs>=f.captureNs) {
            encodedTimestampFrames++;
            encoderSamples.addLast(new double[]{(System.nanoTime()-startNs)/1e9,(f.encodedNs-f.captureNs)/1e6});
        }
        while(encoderSamples.size()>1800)encoderSamples.removeFirst();
    }
    public synchronized void received(int bytes){receivedFrames++;receivedBytes+=bytes;}
    public synchronized void decoded(){decodedFrames++;}
    /**
     * For transports whose name starts with UDP, each call adds a fixed 28 bytes on top of the
     * payload, so wire rates exceed payload rates. Other transports count payload only.
     */
    public synchronized void tx(int payload){udpTxBytes+=payload+(transport.startsWith("UDP")?28:0);}
    public synchronized void rx(int payload){udpRxBytes+=payload+(transport.startsWith("UDP")?28:0);}
    public synchronized void rendered(Frame f,long renderNs,double e2e,double net,double uncertainty,double decodedE2e) {
        renderedFrames++; double enc=f.validTimestamp()?(f.encodedNs-f.captureNs)/1e6:Double.NaN;
        /* 渲染时间戳等于提交时间戳时不是真实呈现时间，不计入端到端和解码到Surface。 */
        long nowNs=System.nanoTime(); double dec=(renderNs-f.queuedNs)/1e6;
        // A render time equal to the release time is treated as the driver echoing the submit
        // time. Surface and end-to-end readings become NaN, and only the first occurrence is
        // logged.
        if(renderNs==f.releasedNs){renderTimestampEchoes++;e2e=Double.NaN;dec=Double.NaN;
            if(renderTimestampEchoes==1)log("驱动原样回传提交时间戳：不将其作为实际Surface呈现时间，改看输入→解码输出");}
        // A timestamp is rejected if it is earlier than queueing, or more than 50 ms past now.
        // Negative end-to-end or encode values are also rejected. NaN encode values pass, since
        // comparisons with NaN are false.
        if(renderNs<f.queuedNs||renderNs>nowNs+50_000_000L||e2e<0||enc<0){invalidTimes++;e2e=Double.NaN;dec=Double.NaN;
            if(invalidTimes==1)log("渲染回调时间戳不在有效系统时钟范围：不输出 Surface 延迟，保留其他阶段读数");}
        samples.addLast(new Sample(f.id,(nowNs-startNs)/1e9,e2e,enc,net,dec,
                (f.queuedNs-f.receivedNs)/1e6,uncertainty,f.data.length,
                f.decodedNs>0?(f.decodedNs-f.queuedNs)/1e6:Double.NaN,
                decodedE2e>=0?decodedE2e:Double.NaN));
        // The cap of 36,000 samples is about ten minutes at 60 fps. Each eviction is counted so
        // the report shows how much history was lost.
        if(samples.size()>36_000){samples.removeFirst();evictedSamples++;}
    }

    public synchronized JSONObject snapshot(double rtt, double uncertainty) {
        long now = System.nanoTime(); double dt = (now-lastNs)/1e9;
        // Rates are recomputed only after at least 0.5 s since the last recomputation; closer
        // calls reuse the previous rates. For example, 60 new encoded frames and 100,000 new bytes
        // over 1.0 s give 60 fps and 800 kbps.
        if (dt >= 0.5) {
            inputFps=(inputFrames-lastInput)/dt; encodedFps=(encodedFrames-lastEnc)/dt;
            receivedFps=(receivedFrames-lastRecv)/dt; decodedFps=(decodedFrames-lastDec)/dt;
            renderedFps=(renderedFrames-lastRendered)/dt;
            payloadKbps=(encodedBytes-lastBytes)*8L/1000.0/dt; receiveKbps=(receivedBytes-lastRxBytes)*8L/1000.0/dt;
            wireTxKbps=(udpTxBytes-lastTx)*8L/1000.0/dt; wireRxKbps=(udpRxBytes-lastRx)*8L/1000.0/dt;
            lastInput=inputFrames; lastEnc=encodedFrames; lastRecv=receivedFrames; lastDec=decodedFrames;
            lastRendered=renderedFrames; lastBytes=encodedBytes; lastRxBytes=receivedBytes; lastTx=udpTxBytes;lastRx=udpRxBytes; lastNs=now;
        }
        JSONObject j = new JSONObject();
        try {
            j.put("app_version", BuildConfig.VERSION_NAME);
            j.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            j.put("android_sdk", Build.VERSION.SDK_INT);
            j.put("mode", mode); j.put("source", source); j.put("elapsed_s", (now-startNs)/1e9); j.put("state", state); j.put("error", error);
            j.put("transport", transport); j.put("sender_preview", senderPreview);
            j.put("tcp_nodelay", tcpNoDelay); j.put("relay_rtt_ms", finite(relayRttMs));
            j.put("local_preview_fps",previewFps); j.put("preview_queue_drops",previewQueueDrops);
            j.put("encoded_keyframes",encodedKeyframes); j.put("keyframe_requests",keyframeRequests);
            j.put("suppressed_keyframe_requests",suppressedKeyframeRequests);
            j.put("encoder_operating_rate",encoderOperatingRate); j.put("encoder_metrics",encoderMetrics);
            // Resolution, frame rate, bitrate and codec are fixed constants in the report, not
            // read from the encoder.
            j.put("width", 1280); j.put("height", 720); j.put("target_fps", 60); j.put("target_bitrate_bps", 800000);
            j.put("codec", "H.264 Baseline / CBR / no B frames");
            j.put("encoder", encoder); j.put("decoder", decoder); j.put("hardware_encoder", hardwareEncoder);
            j.put("hardware_decoder", hardwareDecoder); j.put("low_latency_decoder", lowLatencyDecoder);
            j.put("camera", camera);
            j.put("encoder_output_format", outputFormat);
            j.put("screen_hz", screenHz); j.put("thermal_status", thermalStatus);
            j.put("input_fps", inputFps); j.put("encoded_fps", encodedFps); j.put("received_fps", receivedFps);
            j.put("decoded_fps", decodedFps); j.put("render_callback_fps", renderedFps);
            j.put("payload_kbps", payloadKbps); j.put("receive_kbps", receiveKbps);
            j.put("wire_tx_kbps_estimate", wireTxKbps); j.put("wire_rx_kbps_estimate", wireRxKbps);
            j.put("input_frames", inputFrames); j.put("encoded_frames", encodedFrames);
            j.put("received_frames", receivedFrames); j.put("decoded_frames", decodedFrames); j.put("render_callbacks", renderedFrames);
            j.put("queue_drops", queueDrops); j.put("frame_sequence_gaps", frameGaps);
            j.put("incomplete_frames", incompleteFrames); j.put("auth_failures", authFailures);
            j.put("late_frames",lateFrames); j.put("invalid_timestamp_samples",invalidTimes);
            j.put("encoded_timestamp_frames",encodedTimestampFrames);
            // If nothing was encoded, coverage is JSON null rather than a division by zero. For
            // example, 45 timestamped out of 60 encoded frames gives 75.0.
            j.put("encoded_timestamp_coverage_pct",encodedFrames>0?encodedTimestampFrames*100.0/encodedFrames:JSONObject.NULL);
            j.put("render_timestamp_echoes",renderTimestampEchoes);
            j.put("clock_rtt_ms",finite(rtt)); j.put("clock_uncertainty_ms",finite(uncertainty));
            j.put("retained_samples", samples.size()); j.put("evicted_samples",evictedSamples);
            /* 只统计最近30秒的样本，并排除会话前3秒的预热样本。*/
            double cutoff=(now-startNs)/1e9-30;ArrayList<Double> e2e=new ArrayList<>(),enc=new ArrayList<>(),
                    net=new ArrayList<>(),dec=new ArrayList<>(),out=new ArrayList<>(),decodedE2e=new ArrayList<>(),queue=new ArrayList<>();
            // A sample is kept only if it is past the 3 s warmup and inside the last 30 s. At 40 s
            // elapsed, the cutoff is 10, so samples from 10–40 s count.
            for(Sample s:samples)if(s.time>=3&&s.time>=cutoff)
            {if(Double.isFinite(s.e2e))e2e.add(s.e2e);if(encodedFrames==0&&Double.isFinite(s.encode))enc.add(s.encode);if(Double.isFinite(s.network))net.add(s.network);if(Double.isFinite(s.decode))dec.add(s.decode);
                if(Double.isFinite(s.decodeOutput))out.add(s.decodeOutput);if(Double.isFinite(s.decodedE2e))decodedE2e.add(s.decodedE2e);if(Double.isFinite(s.queue))queue.add(s.queue);}
            for(double[]s:encoderSamples)if(s[0]>=3&&s[0]>=cutoff)enc.add(s[1]);
            /* 输入→编码耗时按10ms预算统计预算内外帧数。 */
            ArrayList<Double> encIn=new ArrayList<>();
            for(double[]s:encoderInputSamples)if(s[0]>=3&&s[0]>=cutoff)encIn.add(s[1]);
            JSONObject inputMs=distribution(encIn);
            // A value of exactly 10.0 ms counts as within budget. Over-budget is the remainder, so
            // the two always sum to n.
            long within=encIn.stream().filter(v->v<=10).count();inputMs.put("budget_ms",10);
            inputMs.put("within_budget",within);inputMs.put("over_budget",encIn.size()-within);
            j.put("encoder_input_ms",inputMs);
            j.put("encoder_input_note",source.equals("GPU 测试图")
                    ?"eglSwapBuffers调用前到编码输出，含Surface队列和GPU fence；非芯片纯执行"
                    :"相机直连Surface未暴露独立编码输入时间；不可用采集到编码代替");
            j.put("latency_ms", distribution(e2e));j.put("encode_ms",distribution(enc));
            j.put("network_ms", distribution(net));j.put("decode_surface_ms", distribution(dec));
            j.put("decode_output_ms", distribution(out));j.put("source_to_decoded_ms", distribution(decodedE2e));
            j.put("receiver_queue_ms", distribution(queue));
            j.put("measurement_note", "30s sliding window; first 3s excluded. Surface callback is not photon latency. Remote values are clock estimates; RTT/2 does not correct asymmetry. No samples means unknown.");
            j.put("events", new JSONArray(events));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return j;
    }

    /**
     * Uses nearest-rank percentiles, where index = ceil(n·p) − 1 on the sorted copy. For n = 10,
     * p50 is the 5th smallest and p95 is the 10th, equal to max. An empty list yields only "n": 0.
     */
    private static JSONObject distribution(ArrayList<Double>values)throws Exception{
        JSONObject j=new JSONObject();j.put("n",values.size());if(values.isEmpty())return j;
        double[]a=new double[values.size()];for(int i=0;i<a.length;i++)a[i]=values.get(i);Arrays.sort(a);
        j.put("min",a[0]);j.put("p50",a[(int)Math.ceil(a.length*0.5)-1]);j.put("p95",a[(int)Math.ceil(a.length*0.95)-1]);j.put("max",a[a.length-1]);return j;}
    /**
     * NaN or infinite readings become JSON null, so absent values are distinguishable from zero.
     */
    private static Object finite(double v) { return Double.isFinite(v)?v:JSONObject.NULL; }
    /**
     * Non-finite values become empty CSV fields; others get four decimals in the US locale, so the
     * decimal point never becomes a comma.
     */
    private static String csv(double v){return Double.isFinite(v)?String.format(Locale.US,"%.4f",v):"";}

    /**
     * Holds the lock for the whole write, so the report and rows come from one consistent state.
     * The report comes from snapshot() with its rate update applied, as it would be for a normal
     * snapshot() call. Closing the ZipOutputStream also closes the given stream.
     */
    public synchronized void export(OutputStream out, double rtt, double uncertainty) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("report.json"));
            zip.write(snapshot(rtt, uncertainty).toString(2).getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            zip.putNextEntry(new ZipEntry("frames.csv"));
            zip.write(("frame_id,session_s,e2e_estimate_ms,source_to_encoded_ms,network_estimate_ms,"
                    + "decode_to_surface_ms,receiver_queue_ms,clock_uncertainty_ms,h264_bytes,warmup,"
                    + "decode_output_ms,source_to_decoded_ms\n").getBytes(StandardCharsets.UTF_8));
            // Writes every retained sample, not just the 30 s window. The warmup column marks the
            // first 3 s instead of dropping those rows.
            for (Sample s : samples) {
                String line=s.id+","+csv(s.time)+","+csv(s.e2e)+","+csv(s.encode)+","+csv(s.network)+","
                        +csv(s.decode)+","+csv(s.queue)+","+csv(s.uncertainty)+","+s.size+","+(s.time<3)+","
                        +csv(s.decodeOutput)+","+csv(s.decodedE2e)+"\n";
                zip.write(line.getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("encoder-input.csv"));
            zip.write("frame_id,session_s,input_to_encoded_ms,input_submit_ns,encoded_ns,budget_ms,within_budget,warmup\n"
                    .getBytes(StandardCharsets.UTF_8));
            for(double[]s:encoderInputSamples){
                // The id and nanosecond fields were stored as doubles and are cast back to long.
                // Budget is written as the same fixed 10 ms rule used in snapshot().
                String line=(long)s[4]+","+csv(s[0])+","+csv(s[1])+","+(long)s[2]+","+(long)s[3]+","+
                        "10,"+(s[1]<=10)+","+(s[0]<3)+"\n";
                zip.write(line.getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
        }
    }
}
