/*
 * Runs the whole app in one activity. onCreate starts the data, ad, hot-update and clock services,
 * then builds a vertical root: update bar, content frame, support footer, divider and a three-tab
 * bar. Screens sit on a stack inside the content frame. showTab resets the stack to one cached tab
 * screen, push adds a full-screen page and hides the tab bar, and pop goes back one level. The
 * update methods can be called from any thread: each posts to the UI thread and draws on the
 * force-update overlay when one is up, otherwise on a modal update card built on demand. The file
 * and torrent pickers and the storage permission each keep one pending callback, which is cleared
 * when its result arrives.
 */
package com.lanrevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.lanrevan.app.ad.AdManager;
import com.lanrevan.app.ad.AdSplash;
import com.lanrevan.app.data.ClockSync;
import com.lanrevan.app.data.DeviceService;
import com.lanrevan.app.data.DownloadQuota;
import com.lanrevan.app.data.OfflinePack;
import com.lanrevan.app.data.OfflineQuota;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.hot.ApkUpdater;
import com.lanrevan.app.hot.Hot;
import com.lanrevan.app.hot.Updater;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;
import com.lanrevan.app.view.AboutView;
import com.lanrevan.app.view.AnnouncementDetailView;
import com.lanrevan.app.view.AnnouncementListView;
import com.lanrevan.app.view.DetailView;
import com.lanrevan.app.view.HomeView;
import com.lanrevan.app.view.LocalDownloadsView;
import com.lanrevan.app.view.MemberView;
import com.lanrevan.app.view.PrivateShareView;
import com.lanrevan.app.view.SearchView;
import com.lanrevan.app.view.SitesView;
import com.lanrevan.app.view.SupportFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult uses to tell the torrent picker's result from the
   * private-file picker's result.
   */
  private static final int REQ_TORRENT = 1001;
  private static final int REQ_PRIVATE_FILE = 1002;
  private FrameLayout content;
  /**
   * One label per tab, in the order home, downloads, member. The index matches the idx that
   * showTab takes.
   */
  private final TextView[] tabs = new TextView[3];
  private LinearLayout tabBar;
  private LinearLayout updateBar;
  private TextView updateText;
  private TextView updateAction;
  private ProgressBar updateProgress;
  /**
   * Runs when the update bar is tapped. hideUpdateStatus sets it back to null.
   */
  private Runnable updateActionRunnable;
  /**
   * The backdrop of the modal update card. It is non-null only while the card is attached, and
   * handleBack checks it to ignore back presses during an update.
   */
  private View updateCard;
  private TextView updateCardStatus, updateCardPercent, updateCardDetail, updateCardAction;
  private ProgressBar updateCardBar;
  /**
   * The full-screen force-update box. While it is non-null, every update-status method draws on it
   * instead of on the update card, and showForceUpdate will not build a second one.
   */
  private View forceOverlay;
  private TextView forceMsg, forcePercent, forceProgressText, forceAction;
  private ProgressBar forceProgress;
  /**
   * Tab screens, each created on its first showTab and then reused, so a tab keeps its state when
   * the user switches away and back.
   */
  private Screen home, downloads, member;
  /**
   * Navigation stack. Index 0 is always the current tab screen and the last entry is the visible
   * one, so a size of 1 means no page is pushed.
   */
  private final ArrayList<Screen> stack = new ArrayList<>();
  private TorrentPickCallback torrentPickCallback;
  /**
   * The previous byte count and time that progressLine subtracts from to work out download speed.
   */
  private long speedLastBytes;
  private long speedLastTime;
  private FilePickCallback filePickCallback;
  /**
   * The action that requestStoragePermission holds while the system dialog is open. It runs once
   * the result comes in, whether or not permission was granted.
   */
  private Runnable pendingStorageAction;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every service gets the application context, which outlives this activity, and the async
    // calls start background refreshes before any screen is built.
    I18n.init(getApplicationContext());
    Session.init(getApplicationContext());
    AdManager.init(getApplicationContext());
    AdManager.prefetch(getApplicationContext());
    Hot.init(getApplicationContext());
    ClockSync.init(getApplicationContext());
    ClockSync.syncAsync(getApplicationContext());
    DeviceService.refreshAsync(getApplicationContext());
    DeviceService.maybeRefreshCredential(getApplicationContext());
    DownloadQuota.reconcileAsync(getApplicationContext());
    DownloadQuota.retryPendingAsync(getApplicationContext());
    OfflinePack.refreshAsync(getApplicationContext());
    OfflineQuota.reconcileAsync(getApplicationContext());

    LinearLayout root = Ui.vertical(this);
    root.setBackgroundColor(Ui.BG);
    buildUpdateBar(root);
    content = new FrameLayout(this);
    // Height 0 with weight 1 makes the content frame take all the space left after the update bar,
    // footer, divider and the 56dp tab bar.
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(SupportFooter.create(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    View line = new View(this); line.setBackgroundColor(Ui.LINE);
    root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,1)));
    tabBar = buildTabBar();
    root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,56)));
    setContentView(root);
    // Needs the root that setContentView has just attached, so that the insets listener pads the
    // whole layout.
    applySystemBars(root);
    // Opens the home tab, which also builds the home screen for the first time.
    showTab(0);
    // Mark the hot update healthy once the first screen has had time to render.
    if (Hot.needsHealthCheck()) {
      // The check runs on the main looper 3 seconds after onCreate, so a hot update that crashes
      // while drawing its first screen never gets marked healthy.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        public void run() { Hot.markHealthy(getApplicationContext()); }
      }, 3000L);
    }
    // Added after setContentView, so the splash sits on top of the root and covers the first tab
    // while it loads.
    showSplash();
    AdSplash.maybeShow(this);
    requestNotificationPermission();
    registerBackHandler();
    Updater.check(this);
  }

  private void applySystemBars(View root) {
    // Only API 35 and up, where apps draw edge to edge. Older versions keep the default window
    // fitting.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
    Window window = getWindow();
    window.setDecorFitsSystemWindows(false);
    window.getDecorView().setBackgroundColor(Ui.BG);
    WindowInsetsController controller = window.getInsetsController();
    if (controller != null) {
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      // Setting both light-appearance flags gives dark status and navigation icons over the light
      // Ui.BG background.
      controller.setSystemBarsAppearance(light, light);
    }
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // Pads the root so nothing is drawn under the bars or the cutout. The bottom uses the
        // larger of the nav-bar and keyboard insets: with a 48px nav bar and a 300px keyboard
        // open, the bottom padding is 300, so the tab bar sits above the keyboard.
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return insets;
      }
    });
  }

  /** Ask for the notification runtime permission on Android 13+ (API 33). */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(
            new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1003);
      }
    }
  }

  /** Ask for shared-storage write access where the target Android still needs it. */
  public void requestStoragePermission(Runnable grantedAction) {
    // Asks only on API 29 and lower, and only if not yet granted. Otherwise the action runs at
    // once. A second call before the result arrives replaces the stored action, so only the latest
    // one runs.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && checkSelfPermission(
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      pendingStorageAction = grantedAction;
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          2002);
      return;
    }
    if (grantedAction != null) grantedAction.run();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == 2002) {
      // The stored action is taken and cleared before it runs, so a repeat callback cannot run it
      // twice.
      Runnable action = pendingStorageAction;
      pendingStorageAction = null;
      // An empty grantResults array, which is what a cancelled request gives, counts as denied.
      boolean granted = grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (!granted) {
        Ui.toast(this, I18n.tr("permission_private_storage_toast"));
      }
      // The action runs even when permission is denied, after the toast, so the caller must handle
      // the case where writing fails.
      if (action != null) action.run();
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void registerBackHandler() {
    // On API 33 and up, back arrives through this dispatcher callback. Older versions arrive
    // through onBackPressed. Both end in handleBack.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        new OnBackInvokedCallback() {
          @Override public void onBackInvoked() { handleBack(); }
        });
    }
  }

  private void showSplash(){
    // Clickable, so taps during the splash do not reach the tab screen under it.
    final FrameLayout splash=new FrameLayout(this);
    splash.setBackgroundColor(Color.WHITE); splash.setClickable(true);
    // getIdentifier returns 0 when no drawable has that name, and the splash is then plain white.
    int logoId=getResources().getIdentifier("ampel_logo","drawable",getPackageName());
    if(logoId!=0){
      ImageView logo=new ImageView(this); logo.setImageResource(logoId); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      splash.addView(logo,new FrameLayout.LayoutParams(Ui.dp(this,236),Ui.dp(this,236),Gravity.CENTER));
    }
    addContentView(splash,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    // Stays for 1200 ms, fades over 240 ms, then removes itself. The parent check avoids a crash
    // if the view has already been detached.
    splash.postDelayed(new Runnable(){
      public void run(){splash.animate().alpha(0f).setDuration(240).withEndAction(new Runnable(){
        public void run(){ViewGroup p=(ViewGroup)splash.getParent(); if(p!=null) p.removeView(splash);}}).start();}
    },1200L);
  }

  /** Resolve a tab screen: prefer the hot-updated one, otherwise the built-in implementation. */
  private Screen screen(String which){
    Screen hot=Hot.screen(this, which);
    if(hot!=null) return hot;
    // Any name other than "home" or "downloads" gives a MemberView.
    if("home".equals(which)) return new HomeView(this);
    if("downloads".equals(which)) return new LocalDownloadsView(this);
    return new MemberView(this);
  }
  private LinearLayout buildTabBar(){
    LinearLayout bar=Ui.horizontal(this); bar.setBackgroundColor(Color.WHITE); bar.setGravity(Gravity.CENTER);
    String[] labels={I18n.tr("tab_home"), I18n.tr("tab_downloads"), I18n.tr("tab_member")};
    // idx is a final copy of i, so each click listener opens its own tab and not the last value of
    // the loop.
    for(int i=0;i<3;i++){ final int idx=i;
      TextView tab=Ui.text(this, labels[i], 13, Ui.HINT, false); tab.setGravity(Gravity.CENTER);
      tab.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); tab.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showTab(idx);}});
      tabs[i]=tab; bar.addView(tab);
    }
    return bar;
  }
  public void showTab(int idx){
    // Each tab screen is created once and cached in its field.
    Screen s; if(idx==0){ if(home==null) home=screen("home"); s=home; } else if(idx==1){ if(downloads==null) downloads=screen("downloads"); s=downloads; } else { if(member==null) member=screen("member"); s=member; }
    // Hides every screen on the stack, including pushed pages, then makes the tab screen the only
    // entry. Choosing the tab that is already showing therefore calls onHide and then onShow on
    // the same screen. ensureBuilt must run before its root view is attached.
    for(Screen old:stack) old.onHide(); stack.clear(); stack.add(s); s.ensureBuilt(); content.removeAllViews(); content.addView(s.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); tabBar.setVisibility(View.VISIBLE);
    // Highlights only the chosen tab in primary color and bold. onShow runs last, after the view
    // is attached and the tab bar is visible.
    for(int i=0;i<tabs.length;i++){ boolean selected=(i==idx); tabs[i].setTextColor(selected?Ui.PRIMARY:Ui.HINT); tabs[i].setTypeface(null,selected?Typeface.BOLD:Typeface.NORMAL);} s.onShow();
  }
  /**
   * Hides the old top screen, then shows the new one full screen without the tab bar. Each open
   * method below passes a new instance, so opening the same page twice stacks two copies.
   */
  public void push(Screen s){ if(!stack.isEmpty()) stack.get(stack.size()-1).onHide(); stack.add(s); s.ensureBuilt(); content.removeAllViews(); content.addView(s.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); tabBar.setVisibility(View.GONE); s.onShow(); }
  /**
   * Returns false when only the tab screen is left, so the caller can finish the activity. The
   * screen below was built when it was first shown, so it is attached again without ensureBuilt,
   * and the tab bar comes back once the stack is down to one entry.
   */
  private boolean pop(){ if(stack.size()<=1) return false; stack.remove(stack.size()-1).onHide(); Screen s=stack.get(stack.size()-1); content.removeAllViews(); content.addView(s.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); if(stack.size()==1) tabBar.setVisibility(View.VISIBLE); s.onShow(); return true; }
  public void openDetail(String id){ push(new DetailView(this,id)); }
  public void openSearch(){ push(new SearchView(this)); }
  public void openSearch(String keyword){ push(new SearchView(this,keyword)); }
  public void openAbout(){ push(new AboutView(this)); }
  public void openSites(){ push(new SitesView(this)); }
  public void openAnnouncements(){ push(new AnnouncementListView(this)); }
  public void openAnnouncementDetail(long id){ push(new AnnouncementDetailView(this,id)); }
  public void openPrivateShare(){ push(new PrivateShareView(this)); }
  public void openPrivateShare(File file){ push(new PrivateShareView(this,file)); }
  public interface FilePickCallback { void onFilePicked(Uri uri); }
  /**
   * Uses ACTION_OPEN_DOCUMENT for any MIME type, through a chooser. If no app can take the intent,
   * the start throws, the user gets a toast and the callback is dropped, so it never fires.
   */
  public void pickPrivateFile(FilePickCallback callback){
    filePickCallback=callback;
    try{
      Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      startActivityForResult(Intent.createChooser(intent,I18n.tr("pick_share_file")),REQ_PRIVATE_FILE);
    }catch(Exception e){
      Ui.toast(this,I18n.tr("picker_unavailable")); filePickCallback=null;
    }
  }
  public interface TorrentPickCallback { void onTorrentPicked(Uri uri); }
  public void pickTorrent(TorrentPickCallback cb){
    torrentPickCallback=cb;
    try{ Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(Intent.createChooser(i,I18n.tr("pick_torrent_file")),REQ_TORRENT); }
    catch(Exception e){ Ui.toast(this,I18n.tr("picker_unavailable")); torrentPickCallback=null; }
  }
  @Override protected void onActivityResult(int req,int res,Intent data){
    if(req==REQ_TORRENT){
      // The callback is cleared before it is invoked, so it can start a new pick. When the user
      // cancels or there is no data, the callback is dropped without being called.
      TorrentPickCallback cb=torrentPickCallback; torrentPickCallback=null;
      if(cb!=null&&res==RESULT_OK&&data!=null) cb.onTorrentPicked(data.getData());
      return;
    }
    if(req==REQ_PRIVATE_FILE){
      FilePickCallback cb=filePickCallback; filePickCallback=null;
      if(cb!=null&&res==RESULT_OK&&data!=null) cb.onFilePicked(data.getData());
      return;
    }
    super.onActivityResult(req,res,data);
  }
  /**
   * Public route for screens to go back. Unlike handleBack it does not check the update overlay or
   * card.
   */
  public void back(){ if(!pop()) finish(); }
  @Override public void onBackPressed(){ handleBack(); }
  // Shared by the back button and the predictive-back dispatcher: while an
  // update overlay or card is showing, back does nothing; otherwise pop or finish.
  private void handleBack(){
    if(forceOverlay!=null || updateCard!=null) return;
    if(!pop()) finish();
  }
  /**
   * Lets the updaters react each time the activity comes back to the foreground, including after
   * any settings or installer screen they opened.
   */
  @Override protected void onResume(){ super.onResume(); ApkUpdater.onResume(this); Updater.checkForceOnResume(this); }

  private void buildUpdateBar(LinearLayout root){
    // Starts hidden and takes taps anywhere on the bar. It is the first child of root, so it sits
    // above the content.
    updateBar=Ui.horizontal(this); updateBar.setVisibility(View.GONE); updateBar.setBackgroundColor(0xff0b1220); updateBar.setClickable(true);
    updateBar.setPadding(Ui.dp(this,10),Ui.dp(this,5),Ui.dp(this,10),Ui.dp(this,5));
    updateText=Ui.text(this,"",12,Color.WHITE,false); updateText.setMaxLines(2); updateText.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); updateBar.addView(updateText);
    updateProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); updateProgress.setMax(100);
    LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(Ui.dp(this,78),Ui.dp(this,6)); pp.setMargins(Ui.dp(this,8),0,Ui.dp(this,8),0); updateBar.addView(updateProgress,pp);
    updateAction=Ui.smallButton(this,"",Ui.PRIMARY,Color.WHITE); updateAction.setVisibility(View.GONE); updateBar.addView(updateAction);
    // Taps do nothing while no runnable is set.
    updateBar.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ if(updateActionRunnable!=null) updateActionRunnable.run(); }});
    root.addView(updateBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  }
  /**
   * Bytes shown as mebibytes to one decimal, using Locale.US so the separator is always a dot. For
   * example, 5242880 gives "5.0".
   */
  private static String mb(long bytes){ return String.format(Locale.US,"%.1f",bytes/1048576.0); }
  /** Build the "NN% · done/total MB · speed" line shown under an in-progress
   *  update. Speed is derived from deltas between calls. */
  private String progressLine(String what,int pct,long done,long total){
    // Worked example: what "APK", pct 50, done 5242880, total 10485760 gives "APK 50% · 5.0 / 10.0
    // MB". A negative pct leaves out the percent, and done 0 leaves out the size part.
    StringBuilder sb=new StringBuilder(what==null?"":what);
    if(pct>=0) sb.append(' ').append(pct).append('%');
    if(done>0){
      sb.append(" · ").append(mb(done));
      if(total>0) sb.append(" / ").append(mb(total));
      sb.append(" MB");
    }
    long now=System.currentTimeMillis();
    // Speed shows only when there is an earlier sample, the byte count has grown and the clock has
    // moved. Going from 1048576 to 3145728 bytes in 1000 ms gives 2097152 B/s, shown as "2.0
    // MB/s". The first call, or a restart from fewer bytes, shows no speed.
    if(speedLastTime>0 && done>speedLastBytes && now>speedLastTime){
      long bps=(done-speedLastBytes)*1000L/(now-speedLastTime);
      if(bps>0) sb.append(" · ").append(mb(bps)).append(" MB/s");
    }
    if(pct==0&&done==0) speedLastTime=0;
    speedLastBytes=done; speedLastTime=now;
    return sb.toString();
  }
  private void ensureUpdateCard(){
    // Builds the card only once. Later calls reuse the same views until hideUpdateStatus drops it.
    if(updateCard!=null) return;
    FrameLayout backdrop=new FrameLayout(this);
    // A semi-transparent, clickable backdrop that stops touches from reaching the screens under
    // it.
    backdrop.setBackgroundColor(0xaa000000); backdrop.setClickable(true);
    LinearLayout card=Ui.vertical(this);
    card.setBackgroundColor(0xff111a2b); card.setGravity(Gravity.CENTER);
    int pad=Ui.dp(this,22); card.setPadding(pad,pad,pad,pad);
    updateCardStatus=Ui.text(this,I18n.tr("update_status_updating"),14,0xffb8c4d9,false);
    updateCardStatus.setGravity(Gravity.CENTER); card.addView(updateCardStatus);
    updateCardPercent=Ui.text(this,"0%",36,Color.WHITE,true);
    updateCardPercent.setGravity(Gravity.CENTER); updateCardPercent.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,4));
    card.addView(updateCardPercent);
    updateCardBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); updateCardBar.setMax(100);
    card.addView(updateCardBar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    updateCardDetail=Ui.text(this,"",12,0xffb8c4d9,false);
    updateCardDetail.setGravity(Gravity.CENTER); updateCardDetail.setPadding(0,Ui.dp(this,10),0,Ui.dp(this,14));
    card.addView(updateCardDetail);
    updateCardAction=Ui.button(this,"",Ui.PRIMARY,Color.WHITE); updateCardAction.setVisibility(View.GONE);
    card.addView(updateCardAction);
    FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(Ui.dp(this,300),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
    backdrop.addView(card,cp);
    updateCard=backdrop;
    // addContentView places the card above the root and above any splash added earlier.
    addContentView(backdrop,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
  }
  /** Asks whether to download the update over a metered network or wait for Wi-Fi. */
  public void confirmMeteredDownload(final long sizeBytes,final Runnable continueRunnable,
      final Runnable waitRunnable){
    // Runs on the UI thread. Because the dialog cannot be cancelled, back or an outside tap will
    // not close it, so it ends only when the user taps one of the two buttons.
    runOnUiThread(new Runnable(){public void run(){
      new AlertDialog.Builder(MainActivity.this)
        .setTitle(I18n.tr("metered_title"))
        .setMessage(I18n.tr("metered_update_message",mb(sizeBytes)))
        .setPositiveButton(I18n.tr("action_continue_download"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){continueRunnable.run();}})
        .setNegativeButton(I18n.tr("action_wait_wifi"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){waitRunnable.run();}})
        .setCancelable(false).show();
    }});
  }
  /** Asks whether to go on with a risky update. Cancelling is the positive
   *  button; continuing is the secondary "continue anyway". */
  public void confirmUpdateRisk(final String title,final String message,
      final Runnable onContinue,final Runnable onCancel){
    // Runs on the UI thread and cannot be cancelled, so exactly one of onCancel or onContinue
    // runs, once the user taps a button.
    runOnUiThread(new Runnable(){public void run(){
      new AlertDialog.Builder(MainActivity.this)
        .setTitle(title).setMessage(message)
        .setPositiveButton(I18n.tr("action_cancel"),
          new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
            onCancel.run();}})
        .setNegativeButton(I18n.tr("action_continue_anyway"),
          new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
            onContinue.run();}})
        .setCancelable(false).show();
    }});
  }

  public void showUpdateProgress(final String what,final int pct,final long done,final long total){
    runOnUiThread(new Runnable(){public void run(){
      // Called before the branch, so the speed sample moves on whichever view is showing.
      String detail=progressLine(what,pct,done,total);
      if(forceOverlay!=null){
        // A negative pct means progress is unknown. It shows "…" and makes the bar invisible,
        // which keeps its space. The bar value is clamped, so pct 130 sets the bar to 100 while
        // the text still reads "130%".
        if(forcePercent!=null) forcePercent.setText(pct>=0?(pct+"%"):"…");
        if(forceProgressText!=null) forceProgressText.setText(detail);
        if(forceProgress!=null){ forceProgress.setVisibility(pct>=0?View.VISIBLE:View.INVISIBLE);
          forceProgress.setProgress(Math.max(0,Math.min(100,pct))); }
        // The forced card's button stays visible but disabled during the download, so the update
        // cannot be started a second time.
        if(forceAction!=null){ forceAction.setVisibility(View.VISIBLE); forceAction.setEnabled(false);
          forceAction.setText(I18n.tr("update_downloading")); }
        return;
      }
      // Downloads that are not forced use the modal card, which also blocks back until
      // hideUpdateStatus.
      ensureUpdateCard();
      updateCardStatus.setText(I18n.tr("update_status_downloading"));
      updateCardPercent.setText(pct>=0?(pct+"%"):"…");
      updateCardBar.setVisibility(pct>=0?View.VISIBLE:View.INVISIBLE);
      updateCardBar.setProgress(Math.max(0,Math.min(100,pct)));
      updateCardDetail.setText(detail);
      updateCardAction.setVisibility(View.GONE);
    }});
  }
  /** Paused state: the message plus an action button, shown on the fullscreen
   *  forced card when it is up, otherwise on the update card. */
  public void showUpdateAction(final String text,final String actionText,
      final Runnable actionRunnable){
    // Each call replaces the button's click listener, so an action set by an earlier call no
    // longer runs.
    runOnUiThread(new Runnable(){public void run(){
      if(forceOverlay!=null){
        if(forceProgress!=null) forceProgress.setVisibility(View.GONE);
        if(forceProgressText!=null) forceProgressText.setText(text);
        if(forceAction!=null){ forceAction.setVisibility(View.VISIBLE); forceAction.setEnabled(true);
          forceAction.setText(actionText);
          forceAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
            actionRunnable.run();}});
        }
        return;
      }
      ensureUpdateCard();
      updateCardStatus.setText(I18n.tr("update_status_paused"));
      updateCardPercent.setText("!");
      updateCardBar.setVisibility(View.GONE);
      updateCardDetail.setText(text);
      updateCardAction.setVisibility(View.VISIBLE); updateCardAction.setEnabled(true);
      updateCardAction.setText(actionText);
      updateCardAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
        actionRunnable.run();}});
    }});
  }
  /** Download failed: show the error with a one-tap retry, on the forced card
   *  when it is up, otherwise on the update card. */
  public void showUpdateError(final String text,final boolean apk){
    runOnUiThread(new Runnable(){public void run(){
      // Both the forced card and the update card retry through ApkUpdater.retry. Only the button
      // label differs.
      if(forceOverlay!=null){
        if(forcePercent!=null) forcePercent.setText("!");
        if(forceProgress!=null) forceProgress.setVisibility(View.GONE);
        if(forceProgressText!=null) forceProgressText.setText(text);
        if(forceAction!=null){ forceAction.setVisibility(View.VISIBLE); forceAction.setEnabled(true);
          forceAction.setText(I18n.tr("action_retry_update"));
          forceAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
            ApkUpdater.retry(MainActivity.this);}});
        }
        return;
      }
      ensureUpdateCard();
      updateCardStatus.setText(I18n.tr("update_status_failed"));
      updateCardPercent.setText("!");
      updateCardBar.setVisibility(View.GONE);
      updateCardDetail.setText(text);
      updateCardAction.setVisibility(View.VISIBLE); updateCardAction.setEnabled(true);
      updateCardAction.setText(I18n.tr("action_retry"));
      updateCardAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
        ApkUpdater.retry(MainActivity.this);}});
    }});
  }
  /** Shows the installing state at 100%. */
  public void showUpdateInstalling(final String detail,final boolean apk){
    // The forced button is shown but disabled, and the update card hides its button, so there is
    // nothing to tap while installing.
    runOnUiThread(new Runnable(){public void run(){
      if(forceOverlay!=null){
        if(forcePercent!=null) forcePercent.setText("100%");
        if(forceProgress!=null){ forceProgress.setVisibility(View.VISIBLE); forceProgress.setProgress(100); }
        if(forceProgressText!=null) forceProgressText.setText(detail);
        if(forceAction!=null){ forceAction.setVisibility(View.VISIBLE); forceAction.setEnabled(false);
          forceAction.setText(I18n.tr("update_installing")); }
        return;
      }
      ensureUpdateCard();
      updateCardStatus.setText(I18n.tr("update_status_installing"));
      updateCardPercent.setText("100%");
      updateCardBar.setVisibility(View.VISIBLE); updateCardBar.setProgress(100);
      updateCardDetail.setText(detail);
      updateCardAction.setVisibility(View.GONE);
    }});
  }
  public void hideUpdateStatus(){
    // Clears the bar and removes the card from its parent. updateCard goes back to null, so back
    // works again and the next status call builds a new card. The force overlay is left as it is.
    runOnUiThread(new Runnable(){public void run(){
      if(updateBar!=null) updateBar.setVisibility(View.GONE);
      if(updateAction!=null) updateAction.setVisibility(View.GONE);
      updateActionRunnable=null;
      if(updateCard!=null && updateCard.getParent() instanceof ViewGroup) ((ViewGroup)updateCard.getParent()).removeView(updateCard);
      updateCard=null;
    }});
  }
  public void requestInstallPermission(final boolean blocking){
    runOnUiThread(new Runnable(){public void run(){
      // On the forced card, the permission request reuses its button to open install settings, so
      // the screen still blocks the app.
      if(forceOverlay!=null){
        if(forceProgress!=null) forceProgress.setVisibility(View.GONE);
        if(forceProgressText!=null) forceProgressText.setText(I18n.tr("install_perm_force_msg"));
        if(forceAction!=null){ forceAction.setVisibility(View.VISIBLE); forceAction.setEnabled(true);
          forceAction.setText(I18n.tr("action_authorize"));
          forceAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){ApkUpdater.openInstallSettings(MainActivity.this);}});
        }
        return;
      }
      AlertDialog.Builder b=new AlertDialog.Builder(MainActivity.this)
        .setTitle(I18n.tr("install_perm_title"))
        .setMessage(I18n.tr("install_perm_msg"))
        .setPositiveButton(I18n.tr("action_go_settings"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){ApkUpdater.openInstallSettings(MainActivity.this);}});
      // A blocking request has no "later" button and cannot be cancelled, so opening settings is
      // the only way out of the dialog.
      if(!blocking) b.setNegativeButton(I18n.tr("action_later"),null);
      b.setCancelable(!blocking);
      b.show();
    }});
  }
  public void showUpdatePrompt(final JSONObject info){
    runOnUiThread(new Runnable(){public void run(){
      // Skipped while the activity is finishing, because showing a dialog on a finishing activity
      // can throw a bad-token error.
      if(isFinishing()) return;
      // Missing fields fall back to an empty string, so the title gets an empty version and the
      // message is empty. "Update now" starts the download in non-forced mode.
      new AlertDialog.Builder(MainActivity.this)
        .setTitle(I18n.tr("update_found_title",info.optString("version_name","")))
        .setMessage(info.optString("changelog",""))
        .setPositiveButton(I18n.tr("action_update_now"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){ApkUpdater.start(MainActivity.this,info,false);}})
        .setNegativeButton(I18n.tr("action_later"),null).show();
    }});
  }
  /** Non-dismissable full-screen force-update prompt, shown at most once at a time. */
  public void showForceUpdate(final JSONObject info){
    runOnUiThread(new Runnable(){public void run(){
      // Returns early if an overlay is already up, so repeated calls keep the first overlay and
      // the info it was given.
      if(forceOverlay!=null||isFinishing()) return;
      LinearLayout box=Ui.vertical(MainActivity.this); box.setBackgroundColor(0xff0b1220);
      box.setGravity(Gravity.CENTER); box.setClickable(true);
      int p=Ui.dp(MainActivity.this,28); box.setPadding(p,Ui.dp(MainActivity.this,32),p,Ui.dp(MainActivity.this,32));
      TextView title=Ui.text(MainActivity.this,I18n.tr("force_update_title"),22,Color.WHITE,true); title.setGravity(Gravity.CENTER); box.addView(title);
      String log=info.optString("changelog","");
      // A non-empty changelog is followed by a blank line and then the forced-update message with
      // AppVersion.NAME. An empty changelog leaves just the message.
      forceMsg=Ui.text(MainActivity.this,(log.length()==0?"":log+"\n\n")+I18n.tr("force_update_msg",AppVersion.NAME),13,0xffb8c4d9,false);
      forceMsg.setGravity(Gravity.CENTER); forceMsg.setPadding(0,Ui.dp(MainActivity.this,18),0,Ui.dp(MainActivity.this,12)); box.addView(forceMsg);
      forcePercent=Ui.text(MainActivity.this,"0%",34,Color.WHITE,true); forcePercent.setGravity(Gravity.CENTER); box.addView(forcePercent);
      forceProgress=new ProgressBar(MainActivity.this,null,android.R.attr.progressBarStyleHorizontal); forceProgress.setMax(100);
      // The bar stays hidden until the first progress call makes it visible.
      forceProgress.setVisibility(View.GONE);
      LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); pp.setMargins(0,Ui.dp(MainActivity.this,8),0,Ui.dp(MainActivity.this,4)); box.addView(forceProgress,pp);
      forceProgressText=Ui.text(MainActivity.this,"",12,0xffb8c4d9,false); forceProgressText.setGravity(Gravity.CENTER);
      forceProgressText.setPadding(0,Ui.dp(MainActivity.this,6),0,Ui.dp(MainActivity.this,12)); box.addView(forceProgressText);
      forceAction=Ui.button(MainActivity.this,I18n.tr("action_update_now"),Ui.PRIMARY,Color.WHITE);
      forceAction.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
        // Disables the button right away so a double tap starts only one download, then starts
        // ApkUpdater in forced mode.
        forceAction.setEnabled(false); forceAction.setText(I18n.tr("update_preparing")); ApkUpdater.start(MainActivity.this,info,true);
      }}); box.addView(forceAction);
      forceOverlay=box;
      // Added full screen above everything. Because forceOverlay is now set, handleBack ignores
      // back and the status methods draw here.
      addContentView(box,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }});
  }
}
