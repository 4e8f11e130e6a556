/*
 * Runs a video-link latency test from a single screen whose views are all built in code. Starting
 * a test validates the relay endpoint and pairing code, then hands setup to one background worker:
 * sender and receiver modes open a PairingClient first, then a TestSession is created. A
 * once-per-second ticker on the main thread pulls the session's JSON snapshot and turns it into
 * latency, rate and warning text. Stopping closes the session on the same worker and writes a ZIP
 * report to app storage, which can later be copied to a document the user picks. session,
 * pairingSession, running and busy are written on the worker and read on the main thread; busy
 * marks a start or stop in flight, and updateButtons derives every button's state from these flags
 * and the surface state.
 */
package cn.draridex.videolink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.draridex.videolink.core.Wire;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registers itself as the SurfaceHolder callback of the video view, so surface creation and loss
 * feed surfaceReady and can end a running test.
 */
public final class MainActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * ARGB colours for the dark theme; the leading 0xff byte makes each one fully opaque.
     */
    private static final int BG = 0xff0a111c; private static final int PANEL = 0xff131f30; private static final int TEXT = 0xffe8f0fb; private static final int MUTED = 0xff91a3ba; private static final int GREEN = 0xff61e6ba; private static final int AMBER = 0xffffc573;
    /**
     * Main-thread handler used by worker tasks and the session's error callback to get back onto
     * the UI thread before touching views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs start setup, stop and report saving, export copying and the final cleanup in
     * submission order, so a stop queued after a start runs only once that start has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, settings, videoPanel, metricPanel, body; private Spinner mode, source; private ScrollView metricsScroll; private CheckBox software, preview; private EditText host, secret; private TextView state, pairingLabel, rates, stages, details, latencyTitle, bigLatency, distribution, videoTitle, videoHint; private Button start, stop, export;
    /**
     * session, pairingSession, running and busy are volatile because the worker writes them while
     * the main thread reads them; surfaceReady and foreground are touched only from main-thread
     * callbacks.
     */
    private SurfaceView video; private File lastReport; private boolean surfaceReady, foreground = true; private volatile TestSession session; private volatile PairingClient pairingSession; private volatile boolean running, busy; private JSONObject lastSnapshot; private boolean autoStarted; private long stopAt;
    /**
     * Keeps the screen on for the whole activity. In debug builds the worker writes the codec and
     * camera inventories to capabilities.txt and ignores any failure. Posting the ticker starts
     * the one-second refresh loop that onDestroy removes.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); lastReport=new File(getFilesDir(),"last-report.zip"); buildUi(); if (BuildConfig.DEBUG) worker.execute(() -> { try (FileOutputStream out=new FileOutputStream(new File(getFilesDir(),"capabilities.txt"))) { out.write((CodecSupport.inventory()+"\n"+CameraSource.inventory(this)).getBytes(StandardCharsets.UTF_8)); } catch(Exception ignored){} }); ui.post(ticker); }
    /**
     * dp converts density-independent units to whole pixels by rounding; at density 2.75, dp(14)
     * gives 38.5, which rounds to 39. text() sizes in sp and adds 4 dp of padding above and below.
     */
    private int dp(float v){ return Math.round(getResources().getDisplayMetrics().density*v); } private TextView text(String s,int sp,int c){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); t.setPadding(0,dp(4),0,dp(4)); return t; }
    /**
     * card() gives a filled background with 14 dp corner radius; column() is a vertical
     * LinearLayout.
     */
    private GradientDrawable card(int c){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(14)); return d; } private LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * addWeighted gives each view zero width and weight 1, so views in one row split its width
     * equally, with 3 dp on each side.
     */
    private Button button(String text){ Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(TEXT); return b; } private void addWeighted(LinearLayout row,View v){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); p.setMargins(dp(3),0,dp(3),0); row.addView(v,p); }
    /**
     * The inset listener replaces the initial padding with 14 dp sides and 6 dp top and bottom,
     * each plus the system window inset, so content stays clear of the status and navigation bars.
     * It returns the insets unconsumed.
     */
    private void buildUi(){ root=column(); root.setBackgroundColor(BG); root.setPadding(dp(14),dp(8),dp(14),dp(8)); setContentView(root); root.setOnApplyWindowInsetsListener((v,i)->{root.setPadding(dp(14)+i.getSystemWindowInsetLeft(),dp(6)+i.getSystemWindowInsetTop(),dp(14)+i.getSystemWindowInsetRight(),dp(6)+i.getSystemWindowInsetBottom());return i;});
        // The brand text has weight 1 so the help button stays pinned to the right edge; the green
        // line states the fixed test profile.
        LinearLayout title=new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL); TextView brand=text("图传极限测试",22,TEXT); brand.setTypeface(null,Typeface.BOLD); title.addView(brand,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button help=button("说明"); help.setOnClickListener(v->showHelp()); title.addView(help); root.addView(title); root.addView(text("720p · 60 FPS · H.264 · CBR 800 kbps",13,GREEN));
        // Positions in the mode spinner are compared with TestSession.SENDER, RECEIVER and
        // RELAY_LOOP elsewhere. In the source spinner, position 0 is the GPU test pattern and
        // position 1 is the rear camera, which startTest treats as camera capture.
        settings=column(); settings.setBackground(card(PANEL)); settings.setPadding(dp(10),dp(4),dp(10),dp(4)); root.addView(settings); LinearLayout choices=new LinearLayout(this); mode=new Spinner(this); mode.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,TestSession.MODES)); source=new Spinner(this); source.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"GPU 测试画面","后置摄像头"})); addWeighted(choices,mode); addWeighted(choices,source); settings.addView(choices);
        // Older saved relay addresses are migrated to the current default once.
        host=new EditText(this); host.setSingleLine(); host.setTextSize(14); host.setTextColor(TEXT); host.setHint("中继主机:端口"); host.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); final String defaultServer="wss://relay-a.example/relay"; SharedPreferences prefs=getPreferences(MODE_PRIVATE); String savedHost=prefs.getString("host",defaultServer); if(prefs.getInt("server_profile_version",0)<2){ if(savedHost.equals("wss://relay-b.example/relay")||savedHost.equals("203.0.113.10:39060"))savedHost=defaultServer; prefs.edit().putString("host",savedHost).putInt("server_profile_version",2).apply(); } host.setText(savedHost); settings.addView(host); Button endpointSwap=button("切换 UDP / WSS（443兼容）"); endpointSwap.setTextSize(11); endpointSwap.setOnClickListener(v->host.setText(host.getText().toString().startsWith("wss://")?"203.0.113.10:39060":defaultServer)); settings.addView(endpointSwap); LinearLayout pairing=new LinearLayout(this); secret=new EditText(this); secret.setSingleLine(); secret.setTextSize(12); secret.setTextColor(TEXT); secret.setHint("接收端输入4位数字；发送端自动生成"); secret.setInputType(InputType.TYPE_CLASS_NUMBER); secret.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); getPreferences(MODE_PRIVATE).edit().remove("secret").apply(); pairing.addView(secret,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button copy=button("复制"); copy.setOnClickListener(v->{if(!secret.getText().toString().matches("[0-9]{4}"))toast("发送端开始测试后自动生成4位配对码");else{((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("图传配对码",secret.getText()));toast("4位配对码已复制");}}); pairing.addView(copy); Button clear=button("清空"); clear.setOnClickListener(v->secret.setText("")); pairing.addView(clear); settings.addView(pairing);
        // The software-codec choice is not saved, while the preview choice persists under
        // sender_preview and defaults to on.
        software=new CheckBox(this); software.setText("允许软件编解码（仅兼容性检查）"); software.setTextSize(12); software.setTextColor(MUTED); settings.addView(software); preview=new CheckBox(this); preview.setText("本地预览（额外解码；极限测试请关闭）"); preview.setTextSize(12); preview.setTextColor(AMBER); preview.setChecked(getPreferences(MODE_PRIVATE).getBoolean("sender_preview",true)); settings.addView(preview);
        // The three action buttons share the row equally; their enabled state is set only by
        // updateButtons.
        LinearLayout actions=new LinearLayout(this); start=button("开始测试"); start.setTextColor(GREEN); stop=button("停止"); export=button("导出报告"); addWeighted(actions,start); addWeighted(actions,stop); addWeighted(actions,export); root.addView(actions); start.setOnClickListener(v->startTest()); stop.setOnClickListener(v->stopTest()); export.setOnClickListener(v->exportReport());
        // pairingLabel stays hidden until a pairing code is known and is hidden again on stop or
        // failure.
        state=text("就绪 · 先测单机基线，再比较网络链路",12,MUTED); root.addView(state); pairingLabel=text("",16,GREEN); pairingLabel.setVisibility(View.GONE); root.addView(pairingLabel);
        // Height 0 with weight 1 lets body take all vertical space left under the controls;
        // arrange fills it.
        body=new LinearLayout(this); root.addView(body,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // The video surface is kept at 16:9, fitted inside the available frame.
        videoPanel=column(); videoPanel.setBackground(card(PANEL)); videoPanel.setPadding(dp(8),dp(6),dp(8),dp(6)); videoTitle=text("DECODED OUTPUT / 解码画面",11,MUTED); videoPanel.addView(videoTitle); FrameLayout stage=new FrameLayout(this){@Override protected void onMeasure(int w,int h){super.onMeasure(w,h);int aw=getMeasuredWidth(),ah=getMeasuredHeight();int vw=Math.min(aw,ah*16/9);int vh=vw*9/16;video.measure(MeasureSpec.makeMeasureSpec(vw,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(vh,MeasureSpec.EXACTLY));}}; video=new SurfaceView(this); video.getHolder().addCallback(this); FrameLayout.LayoutParams vp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER); stage.addView(video,vp); videoPanel.addView(stage,new LinearLayout.LayoutParams(-1,0,1)); videoHint=text("本地预览增加解码负载；测试最佳延迟时请关闭",11,MUTED); videoPanel.addView(videoHint);
        // fillViewport stretches the metric panel to at least the scroll view's height, so its
        // card background fills the area even with little text.
        metricPanel=column(); metricPanel.setPadding(dp(12),dp(4),dp(10),dp(8)); metricPanel.setBackground(card(PANEL)); latencyTitle=text("输入 → 平台报告 Surface 时间",13,MUTED); metricPanel.addView(latencyTitle); bigLatency=text("— ms",36,GREEN); bigLatency.setTypeface(null,Typeface.BOLD); metricPanel.addView(bigLatency); distribution=text("等待有效样本 · 前 3 秒预热不计入分位数",12,TEXT); metricPanel.addView(distribution); rates=text("输入 —  /  编码 —  /  解码 — FPS",13,TEXT); metricPanel.addView(rates); stages=text("采集/提交→编码 —\n网络 —  ·  解码→Surface —",12,MUTED); metricPanel.addView(stages); details=text("帧率与码率按实际数据计算，不保证设备达到设定值。",11,MUTED); metricPanel.addView(details); metricsScroll=new ScrollView(this); metricsScroll.setFillViewport(true); metricsScroll.addView(metricPanel);
        // Listeners are attached only after every view exists. Toggling preview or changing the
        // mode re-runs arrange and updateButtons, because both change whether the surface is shown
        // and needed before Start is enabled. The final arrange call performs the first insertion
        // into body.
        preview.setOnCheckedChangeListener((v,c)->{getPreferences(MODE_PRIVATE).edit().putBoolean("sender_preview",c).apply();arrange();updateButtons();}); mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){arrange();updateButtons();}public void onNothingSelected(AdapterView<?>p){}}); arrange(); updateButtons(); }
    /**
     * The views are added to body on the first call only; later calls just swap the layout params
     * for the current orientation. In portrait the video area grows from 105 dp to 210 dp while a
     * test runs.
     */
    private void arrange(){ boolean sender=mode.getSelectedItemPosition()==TestSession.SENDER; preview.setVisibility(sender?View.VISIBLE:View.GONE); videoPanel.setVisibility(!sender||preview.isChecked()?View.VISIBLE:View.GONE); videoTitle.setText(sender?"本地码流预览 · 非远端返回画面":"DECODED OUTPUT / 解码画面"); boolean land=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE; body.setOrientation(land?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); LinearLayout.LayoutParams vLp=land?new LinearLayout.LayoutParams(0,-1,1.35f):new LinearLayout.LayoutParams(-1,dp(running?210:105)); vLp.setMargins(0,0,land?dp(10):0,land?0:dp(8)); LinearLayout.LayoutParams mLp=land?new LinearLayout.LayoutParams(0,-1,1):new LinearLayout.LayoutParams(-1,0,1); if(videoPanel.getParent()==null){body.addView(videoPanel,vLp);body.addView(metricsScroll,mLp);} else{videoPanel.setLayoutParams(vLp);metricsScroll.setLayoutParams(mLp);} }
    /**
     * Re-arranging here swaps body between horizontal and vertical layout for the new orientation
     * without rebuilding any view.
     */
    @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);arrange();}
    /**
     * Sender mode needs the surface only when local preview is on. Every other mode
     * decodes onto it.
     */
    private boolean needsSurface(){return mode.getSelectedItemPosition()!=TestSession.SENDER||preview.isChecked();} private void updateButtons(){boolean ready=!needsSurface()||surfaceReady;start.setEnabled(!busy&&!running&&ready);stop.setEnabled(!busy&&running);export.setEnabled(!busy&&!running&&lastReport.exists());}
    /**
     * A receiver never captures, so the camera permission is only asked for when source
     * 1 is chosen in another mode. Request code 20 is matched in onRequestPermissionsResult, which
     * calls startTest again once permission is granted.
     */
    private void startTest(){boolean ready=!needsSurface()||surfaceReady;if(busy||running||!ready)return;int selected=mode.getSelectedItemPosition();boolean camera=source.getSelectedItemPosition()==1&&selected!=TestSession.RECEIVER;if(camera&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},20);return;}
        // The local software shadows the checkbox field, so its checked value is read on the UI
        // thread before the worker runs.
        String server=host.getText().toString().trim(),pair=secret.getText().toString().trim(),serverOnly;int port;boolean tls=false;boolean software=this.software.isChecked();
        try{tls=server.startsWith("wss://");String[] parts=server.split(":");serverOnly=tls?server:parts[0];port=tls?443:parts.length==2?Integer.parseInt(parts[1]):39060;if(((!tls&&parts.length>2))||serverOnly.isEmpty()||port<1||port>65535)throw new Exception();if(selected==TestSession.RECEIVER&&!pair.matches("[0-9]{4}"))throw new Exception();}catch(Exception invalid){toast("检查服务器地址、端口；接收端请输入4位纯数字配对码");return;}
        // The host is saved only after validation. Setting busy before updateButtons disables all
        // three buttons until the worker reports back. The surface is read here on the UI thread
        // and is null when the mode does not draw to it.
        getPreferences(MODE_PRIVATE).edit().putString("host",server).apply(); busy=true; state.setText("正在检查固定参数并初始化编解码器…"); updateButtons(); boolean localPreview=preview.isChecked(), noDelay=true, lowLatency=false; int operatingRate=60; Surface previewSurface=needsSurface()?video.getHolder().getSurface():null;
        // Runs on the worker so pairing and codec setup never block the UI thread. Sender and
        // receiver replace the random key with the key from pairing; other modes keep a fresh
        // Wire.newSecret(). session and running are set before the UI post, so the ticker can
        // render at once. If the activity left the foreground during setup, the new session is
        // stopped straight away. On failure any pairing already opened is closed and the controls
        // are enabled again; no dialog is shown once the activity is destroyed.
        worker.execute(()->{try{String key=Wire.newSecret();if(selected==TestSession.SENDER||selected==TestSession.RECEIVER){PairingClient pairing=PairingClient.open(server,selected==TestSession.SENDER,pair);pairingSession=pairing;key=pairing.key;ui.post(()->{secret.setText(pairing.code);pairingLabel.setText("配对码  "+pairing.code+"  · 2分钟内可配对一次");pairingLabel.setVisibility(View.VISIBLE);});}else ui.post(()->pairingLabel.setVisibility(View.GONE));TestSession created=new TestSession(getApplicationContext(),selected,camera,software,localPreview,noDelay,operatingRate,lowLatency,previewSurface,serverOnly,port,key,e->ui.post(()->fatal(e)));session=created; running=true; ui.post(()->{busy=false;if(!foreground){stopTest();return;}settings.setVisibility(View.GONE);arrange();updateButtons();created.stats.screenHz=getWindowManager().getDefaultDisplay().getRefreshRate();videoHint.setText(selected==TestSession.SENDER?"本地预览增加解码负载；远端延迟请看接收网页":(selected==TestSession.RELAY_LOOP?"同一手机 → 公网中继 → 同一手机；这是往返路径":"底部二进制帧计数 · 顶部逐帧闪烁条"));});
        }catch(Exception e){if(pairingSession!=null){pairingSession.close();pairingSession=null;}Log.e("VideoLinkLab","Session start failed",e);ui.post(()->{busy=false;running=false;pairingLabel.setVisibility(View.GONE);state.setText("无法开始："+e.getMessage());updateButtons();if(!isDestroyed())new AlertDialog.Builder(this).setTitle("无法开始测试").setMessage(e.getMessage()).setPositiveButton("知道了",null).show();});}});}
    /**
     * Called through ui.post from the session's error callback. If a start or stop is already in
     * flight, busy makes stopTest return without doing anything, so only the message is shown.
     */
    private void fatal(Exception e){state.setText("测试错误："+e.getMessage());if(running)stopTest();}
    /**
     * busy blocks a second stop, or a start, until the worker finishes. The session is closed
     * before export so the report holds final counts, and the new report overwrites
     * last-report.zip. The pairing session is closed even when saving fails. running is cleared
     * only after close, so export stays disabled until the file is written. After onDestroy has
     * shut the worker down it does nothing: the close queued there ends the session.
     */
    private void stopTest(){if(busy||!running||worker.isShutdown())return;busy=true;updateButtons();state.setText("停止并保存统计报告…");worker.execute(()->{TestSession current=session;try{if(current!=null){current.close();try(OutputStream out=new FileOutputStream(lastReport)){current.stats.export(out,current.rtt(),current.uncertainty());}}}catch(Exception e){ui.post(()->toast("报告保存失败："+e.getMessage()));}if(pairingSession!=null){pairingSession.close();pairingSession=null;}running=false;ui.post(()->{busy=false;pairingLabel.setVisibility(View.GONE);settings.setVisibility(View.VISIBLE);arrange();updateButtons();state.setText(current==null?"已停止":current.stats.state+(current.stats.error.isEmpty()?" · 可导出 ZIP 报告":"："+current.stats.error));});});}
    /**
     * Copies session into a local so a concurrent change on the worker cannot swap it between the
     * null check and the snapshot call. Nothing renders while running is false. A positive stopAt
     * is a System.nanoTime deadline; once it has passed during an idle run it is cleared and the
     * test stopped. The ticker reschedules itself every 1000 ms.
     */
    private final Runnable ticker=new Runnable(){public void run(){TestSession current=session;if(current!=null&&running){JSONObject s=current.snapshot();lastSnapshot=s;renderStats(s);}if(stopAt>0&&System.nanoTime()>stopAt&&running&&!busy){stopAt=0;stopTest();}ui.postDelayed(this,1000);}};
    /**
     * A null object, a missing key, NaN or infinity all give an em dash; otherwise one decimal
     * with Locale.US, so 12.345 shows as 12.3 with a dot separator on any device locale.
     */
    private String formatMetric(JSONObject object, String key) { double value = object == null ? Double.NaN : object.optDouble(key, Double.NaN); return Double.isFinite(value) ? String.format(Locale.US, "%.1f", value) : "—"; }
    /**
     * The headline histogram is source_to_decoded_ms when the decoder echoed render timestamps,
     * otherwise latency_ms, and encode_ms in sender mode. A receiver takes input, encode and
     * bitrate figures from the remote_sender object, because those are measured on the other
     * phone, while decode figures stay local. In sender mode the rates and stages text set earlier
     * in this call is overwritten. The 10 ms budget lines appear only when encoder_input_ms has
     * samples.
     */
    private void renderStats(JSONObject s){JSONObject endToEnd=s.optJSONObject("latency_ms"),encode=s.optJSONObject("encode_ms"),network=s.optJSONObject("network_ms"),appSurface=s.optJSONObject("decode_surface_ms"),decodeOutput=s.optJSONObject("decode_output_ms");boolean decodedMoment=s.optLong("render_timestamp_echoes")>0;boolean senderMode="发送端".equals(s.optString("mode"));JSONObject best=decodedMoment?s.optJSONObject("source_to_decoded_ms"):endToEnd;if(senderMode)best=encode;latencyTitle.setText(senderMode?("摄像头".equals(s.optString("source"))?"相机采集 → 编码完成（非纯编码）":"GPU合成开始 → 编码输出"):decodedMoment?"输入 → 解码输出（不含显示）":"输入 → 平台报告 Surface 时间");state.setText(s.optString("state"));bigLatency.setText(formatMetric(best,"p50")+" ms");distribution.setText("P50 · 最近30秒 / 预热3秒\nMIN "+formatMetric(best,"min")+"   P95 "+formatMetric(best,"p95")+"   MAX "+formatMetric(best,"max")+" ms\n有效样本 "+(best==null?0:best.optInt("n")));JSONObject sender=s.optJSONObject("remote_sender");boolean receiver="接收端".equals(s.optString("mode"));rates.setText("输入回调 "+formatMetric(receiver?sender:s,"input_fps")+"   编码 "+formatMetric(receiver?sender:s,"encoded_fps")+"   解码 "+formatMetric(s,"decoded_fps")+" FPS\nH.264 "+formatMetric(receiver?sender:s,"payload_kbps")+" kbps / 目标 800\n收帧 "+formatMetric(s,"received_fps")+" FPS   渲染回调 "+formatMetric(s,"render_callback_fps")+" FPS");stages.setText("采集/提交→编码 P50 "+formatMetric(encode,"p50")+" ms\n"+("单机内存".equals(s.optString("transport"))?"单机交接":"网络估算")+" P50 "+formatMetric(network,"p50")+" ms\n解码输出 "+formatMetric(decodeOutput,"p50")+" ms · 解码→Surface "+formatMetric(appSurface,"p50")+" ms\n"+(receiver?"时钟估算：RTT "+formatMetric(s,"clock_rtt_ms")+" ms / ±"+formatMetric(s,"clock_uncertainty_ms")+" ms（假设对称）":"同机时钟：无跨设备时钟偏差")+"\n接收处理/排队 P50 "+formatMetric(s.optJSONObject("receiver_queue_ms"),"p50")+" ms\n"+s.optString("transport")+"\n流量估算 ↑"+formatMetric(s,"wire_tx_kbps_estimate")+" ↓"+formatMetric(s,"wire_rx_kbps_estimate")+" kbps");if(senderMode){JSONObject inputHistogram=s.optJSONObject("encoder_input_ms");int inputSamples=inputHistogram==null?0:inputHistogram.optInt("n");String criticalPath=inputSamples>0?("编码Surface提交→输出（含队列）\nP50 "+formatMetric(inputHistogram,"p50")+" · P95 "+formatMetric(inputHistogram,"p95")+" · MAX "+formatMetric(inputHistogram,"max")+" ms\n10ms预算："+inputHistogram.optLong("within_budget")+" / "+inputSamples+"样本满足；超出 "+inputHistogram.optLong("over_budget")+"\n"):"10ms编码预算：未验证\n相机直连Surface，无独立编码输入时间戳\n上方采集总耗时不能当纯编码耗时\n";rates.setText(s.optString("source")+" · 输入 "+formatMetric(s,"input_fps")+" / 编码 "+formatMetric(s,"encoded_fps")+" FPS\nH.264 "+formatMetric(s,"payload_kbps")+" kbps / 目标800\n"+(s.optBoolean("sender_preview")?("本地预览 "+formatMetric(s,"local_preview_fps")+" FPS（增加负载）"):"极限测量：本地预览已关闭"));stages.setText(criticalPath+"编码处理率请求 "+s.optInt("encoder_operating_rate")+"（输出目标仍60FPS）\n手机 ↔ 中继应用RTT "+formatMetric(s,"relay_rtt_ms")+" ms（近15秒最小）\n远端网络、解码和绘制延迟请查看接收网页\n"+s.optString("transport")+" · TCP_NODELAY="+s.optBoolean("tcp_nodelay")+"\n应用流量 ↑"+formatMetric(s,"wire_tx_kbps_estimate")+" ↓"+formatMetric(s,"wire_rx_kbps_estimate")+" kbps");}
    // The software warning fires when a non-receiver lacks a hardware encoder or a non-sender
    // lacks a hardware decoder. Rate and bitrate warnings wait until 8 s have elapsed. The bitrate
    // check warns when the measured rate is more than 120 kbps from 800: 650 warns (a difference
    // of 150), 700 does not. A receiver with no remote_sender object yet gets no frame-rate
    // warning.
    StringBuilder info=new StringBuilder();if(senderMode&&s.optBoolean("sender_preview"))info.append("⚠ 本地预览增加解码负载；测最佳延迟请先停止并关闭预览\n");if(!(receiver||s.optBoolean("hardware_encoder"))||(!"发送端".equals(s.optString("mode"))&&!s.optBoolean("hardware_decoder")))info.append("⚠ 含软件编解码，不能作为硬件最佳延迟\n");if(s.optDouble("elapsed_s")>8&&(receiver?(sender!=null&&sender.optDouble("encoded_fps")<57):(s.optDouble("encoded_fps")<57)))info.append("⚠ 实际编码帧率未达60；本次不能记为720p60达标\n");double measuredKbps=(receiver&&sender!=null?sender:s).optDouble("payload_kbps",Double.NaN);if(s.optDouble("elapsed_s")>8&&Double.isFinite(measuredKbps)&&Math.abs(measuredKbps-800)>120)info.append("⚠ CBR已固定800，当前实测偏差超过15%，不能声称实际恒定800kbps\n");if(decodedMoment)info.append("⚠ 驱动回传提交时间，已隐藏Surface延迟；上方仅到解码输出\n");info.append("采集时间戳覆盖 "+formatMetric(receiver?sender:s,"encoded_timestamp_coverage_pct")+"%（仅匹配帧参与采集延迟）\n");
    // Before any remote sender data arrives, a receiver shows a placeholder encoder name; sender
    // mode omits decoder lines because its decoder only serves the local preview.
    info.append("队列丢帧 ").append(s.optLong("queue_drops")).append(" · 序号缺口 ").append(s.optLong("frame_sequence_gaps")).append(" · 重组超时 ").append(s.optLong("incomplete_frames"));info.append("\n屏幕 ").append(formatMetric(s,"screen_hz")).append(" Hz · 热状态 ").append(s.optInt("thermal_status")).append("（0正常）\n");info.append("ENC ").append(receiver&&sender!=null?sender.optString("encoder","等待远端"):s.optString("encoder")).append(senderMode?"\n本地预览与远端接收统计独立":"\nDEC "+s.optString("decoder")+"\n低延迟解码请求 "+s.optBoolean("low_latency_decoder"));info.append("\n").append(s.optString("camera")).append(senderMode?"\n当前大字为发送端编码阶段，非端到端延迟。":"\nSurface 时间不含屏幕发光测量。跨设备数值含时钟估算误差，禁止直接用 RTT/2 当视频延迟。");details.setText(info.toString());}
    /**
     * Adds the current pair code to the given snapshot, which mutates the caller's object, then
     * writes it with two-space indentation to live-stats.json, replacing the previous file. Any
     * error in either step is ignored.
     */
    private void writeDebug(JSONObject s){try{if(pairingSession!=null)s.put("test_pair_code",pairingSession.code);}catch(Exception ignored){}try(FileOutputStream out=new FileOutputStream(new File(getFilesDir(),"live-stats.json"))){out.write(s.toString(2).getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}}
    /**
     * Refuses while a test runs or a start or stop is pending. Otherwise it opens the system
     * document creator for a ZIP with a timestamped default name; request code 40 is matched in
     * onActivityResult.
     */
    private void exportReport(){if(running||busy){toast("请先停止测试");return;}Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("application/zip");i.putExtra(Intent.EXTRA_TITLE,"图传测试-"+new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.US).format(new Date())+".zip");startActivityForResult(i,40);}
    /**
     * Request code 40 comes from exportReport. The copy runs on the worker in
     * 8 KB chunks. A null output stream is turned into an IOException so it shows the failure
     * toast.
     */
    @Override protected void onActivityResult(int request,int code,Intent data){super.onActivityResult(request,code,data);if(request==40&&code==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();worker.execute(()->{try(InputStream in=new FileInputStream(lastReport);OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new IOException("无法写入目标文件");byte[]buf=new byte[8192];for(int n;(n=in.read(buf))!=-1;)out.write(buf,0,n);ui.post(()->toast("已导出 report.json 与 frames.csv"));}catch(Exception e){ui.post(()->toast("导出失败："+e.getMessage()));}});}}
    /**
     * The neutral button builds a second dialog at tap time with the current codec and camera
     * inventories.
     */
    private void showHelp(){new AlertDialog.Builder(this).setTitle("如何比较最佳延迟").setMessage("1. 单机基线：先用 GPU 画面测编解码与显示链路下限。\n\n2. 公网回环：一部手机经中继发出并接收，测往返路径，没有跨设备时钟偏差。\n\n3. 双机：一部选发送端，另一部选接收端，发送端开始后生成4位数字，接收端在2分钟内输入配对一次。需网络允许 UDP 39060，也可在局域网运行随附中继。网页监看输入同一4位配对码并用WSS接收，手机支持UDP或WSS发送。\n\n发送端可开启本地码流预览，增加解码负载；测最佳延迟请关闭。发送端大字是采集/GPU提交到编码输出，远端延迟看网页。手机/网页到中继的应用RTT用各自时钟测往返，可定位代理绕路和接入网络瓶颈，不是单向视频延迟。\n\n4. 优先后摄固定60fps；仅公开高速采集时用120等固定高速采集并限编码60，报告标明实际路径。不支持则失败，绝不静默降为30fps。\n\n固定1280×720 / 60目标 / H.264 Baseline / CBR 800000 bps / 无B帧 / 1秒IDR。CBR是编码器码率控制，瞬时输出会波动，UDP/IP流量会更高。\n\n延迟终点为MediaCodec报告的Surface时间；若驱动回传提交时间则改看解码输出，不含显示，绝不是光子到光子延迟；双机延迟使用四时间戳估算并显示不确定度。前3秒预热排除，MIN/P50/P95/MAX取最近30秒；ZIP最多保留36000帧样本。\n\n画面用随机AES-GCM密钥加密；4位数字只是短时配对码，HTTPS配对服务临时持有密钥，中继不存视频。4位码适用于受控测试；重连请停止后重新开始生成新码。退到后台自动停止。").setPositiveButton("知道了",null).setNeutralButton("设备能力",(d,w)->new AlertDialog.Builder(this).setTitle("设备声明能力").setMessage(CodecSupport.inventory()+"\n"+CameraSource.inventory(this)).setPositiveButton("关闭",null).show()).show();}
    /**
     * The start is retried only when request 20 comes back with its first result granted; a denial
     * or an empty result leaves the screen idle.
     */
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();} @Override public void onRequestPermissionsResult(int request,String[]perm,int[]result){super.onRequestPermissionsResult(request,perm,result);if(request==20&&result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED)startTest();}
    /**
     * surfaceReady gates Start whenever needsSurface is true. Losing the surface mid-test stops
     * the test only if the current mode draws to it. Size changes are ignored.
     */
    @Override public void surfaceCreated(SurfaceHolder h){surfaceReady=true;updateButtons();} @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){} @Override public void surfaceDestroyed(SurfaceHolder h){surfaceReady=false;if(running&&needsSurface())stopTest();updateButtons();}
    /**
     * foreground is read by the start task's UI post, so a session that finishes setup after
     * onPause is stopped at once, and onPause stops a running test directly. onDestroy queues the
     * close of the session and pairing behind pending worker tasks; shutdown still lets them run
     * but makes stopTest return early.
     */
    @Override protected void onResume(){super.onResume();foreground=true;}@Override protected void onPause(){foreground=false;super.onPause();if(running)stopTest();}@Override protected void onDestroy(){ui.removeCallbacks(ticker);worker.execute(()->{if(session!=null)session.close();if(pairingSession!=null)pairingSession.close();});worker.shutdown();super.onDestroy();}
}
