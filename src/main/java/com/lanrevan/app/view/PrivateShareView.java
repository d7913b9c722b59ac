/*
 * Shares one local file through a private torrent under a short code, and claims someone else's
 * code to start a download. Sending builds a new torrent or reuses the current one, asks the
 * server for a code with the expiry and use limit of one of three tiers, stores the result in
 * preferences, shows it in a card and a dialog, and then starts or retargets seeding. Disk and
 * network work runs on one background worker, and every result is posted back to the main looper.
 * The current-share fields are read and written on the main thread, and the worker only gets
 * copies of them. A switching flag blocks overlapping tier changes until the server answers.
 */
package com.lanrevan.app.view;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.data.P2P;
import com.lanrevan.app.data.P2PTask;
import com.lanrevan.app.data.Session;
import com.lanrevan.app.i18n.I18n;
import com.lanrevan.app.ui.Ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PrivateShareView extends Screen {
    /**
     * Preference file name; keys "code", "name", "expire", "uses", "remain", "tier" and
     * "info_hash" hold the last created share, so it survives leaving the screen.
     */
    private static final String PREF = "private_share";
    private static final String LAST = "last_code";
    /**
     * Parallel arrays indexed by tier: tier 0 lasts 60 minutes with 1 use, tier 1 a day (1440
     * minutes) with 3 uses, and tier 2 a week (10080 minutes) with 10 uses. They are sent as
     * expire_minutes and max_uses when a code is requested.
     */
    private static final int[] TIER_MINUTES = {60, 24 * 60, 7 * 24 * 60};
    private static final int[] TIER_USES = {1, 3, 10};
    /** 三档档位的 i18n 键。 */
    private static final String[] TIER_KEYS = {"ps_tier_1", "ps_tier_2", "ps_tier_3"};
    /**
     * New shares start on tier 1, so a first code is requested with 1440 minutes and 3 uses.
     */
    private static final int TIER_DEFAULT = 1;

    /**
     * A single worker runs all disk and network jobs in submission order. Seeding is queued after
     * the create request, and file listings never run concurrently. It ends after 30 s idle, so
     * a screen left behind keeps no thread.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Posts worker results and status changes onto the main thread, where all views are touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * File or folder given at construction; onShow offers it once, and a folder is replaced by its
     * largest non-hidden file.
     */
    private final File preset;

    /**
     * Obtained lazily; each entry point that needs it fetches it if it is still null.
     */
    private P2P p2p;
    private TextView status;
    private LinearLayout filesBox;
    private TextView lastShare;
    private LinearLayout resultCard;
    private TextView resultCode;
    private TextView resultMeta;
    private TextView resultWarn;
    private LinearLayout resultTiers;
    private TextView[] resultTierViews;
    /**
     * Set while the share dialog exists and reset to null on dismiss, so updates check for null
     * before touching these views.
     */
    private AlertDialog shareDialog;
    private TextView dialogCode;
    private TextView dialogMeta;
    private TextView dialogWarn;
    private TextView[] dialogTierViews;

    /**
     * Current share state, written by applyShareResult; currentCode is the dashed display form,
     * and currentCodeRaw is the letters-and-digits form sent as replace_code.
     */
    private File currentFile;
    private String currentCode = "";
    private String currentCodeRaw = "";
    private String currentTorrentPath = "";
    private String currentInfoHash = "";
    private String currentName = "";
    private long currentTotal;
    private int currentTier = TIER_DEFAULT;
    /**
     * True from the start of a tier switch until its result or failure arrives; it disables the
     * tier chips and makes further switch requests return early.
     */
    private boolean switching;
    /**
     * Ensures the preset is offered only on the first onShow, not each time the screen comes back.
     */
    private boolean presetShown;

    /**
     * Opens without a preset file.
     */
    public PrivateShareView(MainActivity activity) {
        this(activity, null);
    }

    /**
     * Status, file list, last-share and result views are created here, so these fields are never
     * null when posted status or result updates reach them.
     */
    public PrivateShareView(MainActivity activity, File preset) {
        super(activity);
        this.preset = preset;
        status = Ui.text(activity, "", 12, Ui.HINT, false);
        filesBox = Ui.vertical(activity);
        lastShare = Ui.text(activity, "", 12, Ui.SUB, false);
        resultCard = Ui.vertical(activity);
        resultCode = Ui.text(activity, "", 30, Ui.PRIMARY, true);
        resultMeta = Ui.text(activity, "", 12, Ui.SUB, false);
        resultWarn = Ui.text(activity, "", 12, Ui.ORANGE, false);
        resultTiers = Ui.vertical(activity);
    }

    /**
     * Lays out a header with a back arrow, then the hidden result card with code, copy button and
     * tier chips, then the send, receive and last-share cards inside a scroll view that takes the
     * remaining height.
     */
    @Override protected void build() {
        LinearLayout page = Ui.vertical(act); page.setBackgroundColor(Ui.BG);
        LinearLayout header = Ui.vertical(act); header.setBackground(Ui.gradient(0xFF1677FF, 0xFF4FACFE));
        header.setPadding(Ui.dp(act, 16), Ui.dp(act, 14), Ui.dp(act, 18), Ui.dp(act, 14));
        LinearLayout top = Ui.horizontal(act);
        TextView back = Ui.text(act, "‹", 28, Color.WHITE, false);
        back.setPadding(0, 0, Ui.dp(act, 10), Ui.dp(act, 2)); back.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){act.back();}});
        top.addView(back); top.addView(Ui.text(act, I18n.tr("ps_title"), 19, Color.WHITE, true));
        header.addView(top); TextView sub=Ui.text(act, I18n.tr("ps_sub"),11,0xE6FFFFFF,false); sub.setPadding(0,Ui.dp(act,4),0,0); header.addView(sub);
        page.addView(header);
        ScrollView scroll = new ScrollView(act); LinearLayout body = Ui.vertical(act); body.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 24));
        status.setPadding(0, Ui.dp(act, 2), 0, Ui.dp(act, 8));
        body.addView(status);

        resultCard.setBackground(Ui.strokeRound(Color.WHITE, Ui.PRIMARY, 14, 1)); resultCard.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 14));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin = Ui.dp(act, 12); resultCard.setLayoutParams(rp);
        resultCard.addView(Ui.text(act, I18n.tr("ps_result_label"), 12, Ui.SUB, false));
        resultCode.setGravity(Gravity.CENTER); resultCode.setPadding(0, Ui.dp(act, 10), 0, Ui.dp(act, 10)); resultCode.setLetterSpacing(0.12f);
        resultCode.setTextIsSelectable(true);
        resultCard.addView(resultCode);
        LinearLayout actions = Ui.horizontal(act); actions.setGravity(Gravity.CENTER);
        TextView copyResult = Ui.button(act, I18n.tr("common_copy_code"), Ui.PRIMARY, Color.WHITE);
        copyResult.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { copyCurrentCode(); }});
        actions.addView(copyResult); resultCard.addView(actions);
        resultMeta.setPadding(0, Ui.dp(act, 10), 0, 0); resultCard.addView(resultMeta);
        resultTierViews = new TextView[TIER_KEYS.length];
        TextView resultTierTitle = Ui.text(act, I18n.tr("ps_tier_title"), 12, Ui.SUB, true);
        resultTierTitle.setPadding(0, Ui.dp(act, 12), 0, Ui.dp(act, 6));
        resultTiers.addView(resultTierTitle); resultTiers.addView(buildTierSwitcher(resultTierViews));
        TextView resultTierHint = Ui.text(act, I18n.tr("ps_tier_hint"), 10, Ui.HINT, false);
        resultTierHint.setPadding(0, Ui.dp(act, 6), 0, 0); resultTiers.addView(resultTierHint);
        resultCard.addView(resultTiers);
        // Colors the result chips for the current tier right after they are created, since they
        // start unselected.
        refreshTierViews(resultTierViews);
        resultWarn.setPadding(0, Ui.dp(act, 6), 0, 0); resultWarn.setVisibility(View.GONE); resultCard.addView(resultWarn);
        // The result card stays hidden until showShareResult fills it.
        resultCard.setVisibility(View.GONE); body.addView(resultCard);

        LinearLayout send = card(); send.addView(Ui.text(act, I18n.tr("ps_send_title"), 15, Ui.TEXT, true));
        TextView sendHint = Ui.text(act, I18n.tr("ps_send_desc"), 11, Ui.SUB, false); sendHint.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 10)); send.addView(sendHint);
        TextView choose = Ui.button(act, I18n.tr("ps_pick_file"), Ui.PRIMARY, Color.WHITE); choose.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){showFileChooser();}}); send.addView(choose);
        TextView system = Ui.smallButton(act, I18n.tr("ps_pick_other"), 0xFFF2F3F5, Ui.SUB); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = Ui.dp(act, 8); system.setLayoutParams(sp); system.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){pickSystemFile();}}); send.addView(system);
        TextView recentLabel = Ui.text(act, I18n.tr("ps_or_pick_local"), 11, Ui.HINT, false); recentLabel.setPadding(0, Ui.dp(act, 14), 0, Ui.dp(act, 4)); send.addView(recentLabel); send.addView(filesBox); body.addView(send);

        LinearLayout receive = card(); receive.addView(Ui.text(act, I18n.tr("ps_recv_title"), 15, Ui.TEXT, true));
        TextView recvHint = Ui.text(act, I18n.tr("ps_recv_desc"), 11, Ui.SUB, false); recvHint.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 10)); receive.addView(recvHint);
        TextView claim = Ui.button(act, I18n.tr("ps_claim_button"), Ui.GREEN, Color.WHITE); claim.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){showClaimDialog();}}); receive.addView(claim); body.addView(receive);

        LinearLayout last = card(); last.addView(Ui.text(act, I18n.tr("ps_last_title"), 15, Ui.TEXT, true));
        lastShare.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 6)); last.addView(lastShare);
        // Refuses with a toast only when there is neither an in-memory code nor a stored one;
        // copyCurrentCode then prefers the in-memory code.
        TextView copy = Ui.smallButton(act, I18n.tr("common_copy_code"), 0xFFF2F3F5, Ui.SUB); copy.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){if (currentCode.length()==0 && prefs().getString("code","").length()==0) {Ui.toast(act, I18n.tr("ps_no_last_toast")); return;} copyCurrentCode();}}); last.addView(copy); body.addView(last);
        scroll.addView(body); page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    private LinearLayout card(){LinearLayout card=Ui.vertical(act);card.setBackground(Ui.round(Color.WHITE,14));card.setPadding(Ui.dp(act,16),Ui.dp(act,14),Ui.dp(act,16),Ui.dp(act,14));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=Ui.dp(act,12);card.setLayoutParams(p);return card;}

    /**
     * Offers the preset once: a non-empty file directly, and a folder through largestFile, with an
     * error if the folder holds no usable file. Anything else, such as a missing or empty file, is
     * reported as a missing-file error.
     */
    @Override public void onShow() { if (p2p==null) p2p=P2P.get(act); renderLast(); refreshFiles(); if (preset!=null && !presetShown){presetShown=true; if(preset.isFile() && preset.length()>0) showPreset(preset); else if(preset.isDirectory()){File f=largestFile(preset,0); if(f!=null) showPreset(f); else setStatus(I18n.tr("ps_err_no_share_file"),Ui.RED);} else setStatus(I18n.tr("ps_err_file_missing"),Ui.RED);}}
    private SharedPreferences prefs(){return act.getSharedPreferences(PREF,Context.MODE_PRIVATE);} 
    /**
     * Shows the stored last share; remain falls back to uses when absent, and the tier line is
     * left empty when the stored tier is missing (-1) or out of range.
     */
    private void renderLast(){String code=prefs().getString("code",""); if(code.length()==0){lastShare.setText(I18n.tr("ps_last_empty")); return;} int uses=prefs().getInt("uses",0), remain=prefs().getInt("remain",uses), tier=prefs().getInt("tier",-1); String tierText=(tier>=0&&tier<TIER_KEYS.length)?I18n.tr("ps_last_tier_line",tierShort(tier)):""; lastShare.setText(I18n.tr("ps_last_detail",code,prefs().getString("name",""),fmtExpire(prefs().getString("expire","")),remain,uses,tierText)); lastShare.setTextColor(Ui.TEXT);}

    /**
     * Clears the list at once, then lists files on the worker and renders them on the main thread;
     * it returns early without a P2P handle, because the save directory comes from it.
     */
    private void refreshFiles(){ if(p2p==null) return; filesBox.removeAllViews(); io.execute(new Runnable(){@Override public void run(){final List<File> files=collectFiles(p2p.saveDir()); main.post(new Runnable(){@Override public void run(){renderFiles(files);}});}});}
    /**
     * Each row and its share button both start a share of that file on the default tier; a thin
     * divider follows each row, and an empty list gets a hint instead.
     */
    private void renderFiles(List<File> files){filesBox.removeAllViews(); if(files.isEmpty()){TextView empty=Ui.text(act,I18n.tr("ps_no_files"),11,Ui.HINT,false); empty.setPadding(0,Ui.dp(act,6),0,Ui.dp(act,2)); filesBox.addView(empty); return;} for(final File f:files){LinearLayout row=Ui.horizontal(act); row.setPadding(0,Ui.dp(act,9),0,Ui.dp(act,9)); LinearLayout text=Ui.vertical(act); TextView name=Ui.text(act,f.getName(),13,Ui.TEXT,false); name.setMaxLines(1); TextView meta=Ui.text(act,Ui.fmtSize(f.length())+" · "+relative(f),10,Ui.HINT,false); meta.setPadding(0,Ui.dp(act,2),0,0); text.addView(name); text.addView(meta); text.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView action=Ui.smallButton(act,I18n.tr("ps_share_action"),Ui.PRIMARY,Color.WHITE); row.addView(text); row.addView(action); row.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){showPreset(f);}}); action.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){showPreset(f);}}); filesBox.addView(row); View line=new View(act); line.setBackgroundColor(Ui.LINE); filesBox.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(act,1)));}}
    /**
     * Gives the path below the save directory by string prefix and drops leading separators: with
     * root /s and file /s/a/b.mp4 it returns a/b.mp4. Files outside the root keep their absolute
     * path.
     */
    private String relative(File f){String root=p2p.saveDir().getAbsolutePath(), path=f.getAbsolutePath(); if(path.startsWith(root)){String rest=path.substring(root.length()); while(rest.startsWith("/")||rest.startsWith("\\")) rest=rest.substring(1); return rest;} return path;}
    /**
     * Sorts newest first by modification time and keeps at most 40; the walk stops collecting at
     * 80, so the 40 are the newest of the first 80 found.
     */
    private List<File> collectFiles(File root){List<File> out=new ArrayList<File>(); collect(root,out,0); Collections.sort(out,new Comparator<File>(){@Override public int compare(File a,File b){return Long.compare(b.lastModified(),a.lastModified());}}); if(out.size()>40)return out.subList(0,40); return out;}
    /**
     * Walks the root and two levels of subfolders (depth 0 to 2), skipping folders whose names
     * start with a dot. It adds only non-empty regular files until 80 are held.
     */
    private void collect(File dir,List<File> out,int depth){if(dir==null||!dir.isDirectory()||depth>2||out.size()>=80)return; File[] kids=dir.listFiles(); if(kids==null)return; for(File kid:kids){if(kid.isDirectory()){if(!kid.getName().startsWith(".")) collect(kid,out,depth+1);}else if(kid.isFile()&&kid.length()>0&&out.size()<80)out.add(kid);}}

    /**
     * The picked file is first copied into the save directory on the worker, so the torrent can be
     * built from a real path. The list is then refreshed so the copy appears, and the share starts
     * on the main thread. Any failure clears the status and toasts the message, or a generic read
     * error when there is none.
     */
    private void pickAndShare(Uri uri){ final String name=displayName(uri); setStatus(I18n.tr("ps_status_copying",name)); io.execute(new Runnable(){@Override public void run(){try{File copied=copyToSend(uri,name); main.post(new Runnable(){@Override public void run(){refreshFiles();}}); showPresetOnMain(copied);}catch(Exception e){setStatus("");toast(e.getMessage()==null?I18n.tr("ps_err_read_file"):e.getMessage());}}});}
    /**
     * setStatus also posts, so the cleared status lands before the building status that showPreset
     * posts next.
     */
    private void showPresetOnMain(final File f){main.post(new Runnable(){@Override public void run(){setStatus(""); showPreset(f);}});}
    /**
     * Every fresh share, from the list, the chooser or the preset, starts on the default tier with
     * no replace.
     */
    private void showPreset(final File file){ startShare(file, TIER_DEFAULT, false); }

    /** 构建私有种子，向服务端申请分享码（切换档位时带 replace_code），成功后开始做种。 */
    private void startShare(final File file, final int tier, final boolean replace) {
        if(p2p==null) p2p=P2P.get(act);
        if(replace){
            // A switch needs an existing code to replace; a second switch while one is in flight
            // is dropped silently.
            if(currentCodeRaw.length()==0){ toast(I18n.tr("ps_err_no_switch")); return; }
            if(switching) return;
            // Setting switching before the refresh greys out and disables the chips at once.
            switching=true; refreshTierViews(); setStatus(I18n.tr("ps_status_switching"), Ui.SUB);
        } else {
            setStatus(I18n.tr("ps_status_building"), Ui.SUB);
        }
        // The current share is read here on the main thread, where applyShareResult writes it.
        final String curCodeRaw=currentCodeRaw, curTorrentPath=currentTorrentPath, curInfoHash=currentInfoHash, curName=currentName; final long curTotal=currentTotal;
        // Worker body; any exception here, including an empty code, ends in the failure branch
        // below, which for a switch also clears the switching flag.
        io.execute(new Runnable(){@Override public void run(){try{
            final String torrentPath; final String hash; final String torrentName; final long total;
            File torrent;
            // Reuses the existing torrent when switching and its file is still on disk, so the
            // info hash stays the same. Otherwise a new private torrent is built, and missing
            // fields fall back to the file name and length.
            if(replace && curTorrentPath.length()>0 && new File(curTorrentPath).isFile()){
                // 切换档位时复用已有种子
                torrent=new File(curTorrentPath); torrentPath=curTorrentPath; hash=curInfoHash; torrentName=curName; total=curTotal;
            } else {
                JSONObject built=p2p.buildPrivateTorrent(file.getAbsolutePath());
                torrentPath=built.optString("path",""); hash=built.optString("hash",""); torrentName=built.optString("name",file.getName()); total=built.optLong("total_size",file.length());
                torrent=new File(torrentPath);
            }
            JSONObject body=new JSONObject();
            body.put("info_hash",hash); body.put("name",torrentName); body.put("total_size",total);
            // The tier indexes both arrays, e.g. tier 2 sends expire_minutes 10080 and max_uses
            // 10.
            body.put("expire_minutes",TIER_MINUTES[tier]); body.put("max_uses",TIER_USES[tier]);
            body.put("device_code",Session.deviceCode());
            // Asks the server to replace the old code instead of issuing an extra one.
            if(replace) body.put("replace_code",curCodeRaw);
            // The torrent is attached as unwrapped Base64 only when readAll returns bytes, that is
            // for a non-empty file up to 4 MiB. Otherwise the request goes without it, and any
            // encoding error is ignored.
            try{ byte[] torrentBytes=readAll(torrent); if(torrentBytes!=null) body.put("torrent", Base64.encodeToString(torrentBytes, Base64.NO_WRAP)); }catch(Exception ignored){}
            postStatus(replace?I18n.tr("ps_status_switch_request"):I18n.tr("ps_status_request_code"));
            JSONObject resp=Api.privateShareCreate(body);
            final String tracker=resp.optString("announce","");
            // Prefers "code" and falls back to "code_raw"; an empty result after cleanup raises
            // the no-code error.
            String codeSource=resp.optString("code","");
            if(codeSource.length()==0) codeSource=resp.optString("code_raw","");
            final String code=prettyCode(codeSource);
            if(code.length()==0) throw new Exception(I18n.tr("ps_err_no_code"));
            // The raw form keeps only ASCII letters and digits in upper case: "ab12-cd34" gives
            // "AB12CD34", while prettyCode gives "AB12-CD34".
            final String codeRaw=codeSource.replaceAll("[^A-Za-z0-9]","").toUpperCase(java.util.Locale.US);
            final String expireAt=resp.optString("expire_at","");
            // The use count falls back to the requested tier limit, and the remaining count falls
            // back to that maximum.
            final int uses=resp.optInt("max_uses",TIER_USES[tier]), remain=resp.optInt("remaining_uses",uses);
            final String dispName=resp.optString("name",torrentName);
            final long dispTotal=resp.optLong("total_size",total);
            main.post(new Runnable(){@Override public void run(){applyShareResult(file,code,codeRaw,dispName,dispTotal,expireAt,remain,uses,tier,torrentPath,hash,tracker,replace);}});
        }catch(final Exception e){ final String msg=friendlyError(e); main.post(new Runnable(){@Override public void run(){if(replace){switching=false;refreshTierViews();setStatus(I18n.tr("ps_status_switch_failed",msg),Ui.RED);showErrorDialog(I18n.tr("ps_dlg_switch_failed_title"),I18n.tr("ps_dlg_switch_failed_msg",msg));}else{setStatus(I18n.tr("ps_status_create_failed",msg),Ui.RED);showErrorDialog(I18n.tr("ps_dlg_create_failed_title"),msg);}}});}
        }});
    }

    /**
     * Runs on the main thread. Records the share, persists it, refreshes the card and chips,
     * updates an open dialog, then starts seeding; currentFile is set first because seedAfterShare
     * reads its parent folder.
     */
    private void applyShareResult(File file,String code,String codeRaw,String name,long total,String expireAt,int remain,int maxUses,int tier,String torrentPath,String infoHash,String tracker,boolean replace){
        currentFile=file; currentCode=code; currentCodeRaw=codeRaw; currentName=name; currentTotal=total; currentTorrentPath=torrentPath; currentInfoHash=infoHash; currentTier=tier; switching=false;
        // Overwrites the stored last share, so only the newest code is kept across visits.
        prefs().edit().putString("code",code).putString("name",name).putString("expire",expireAt).putInt("uses",maxUses).putInt("remain",remain).putInt("tier",tier).putString("info_hash",infoHash).apply();
        showShareResult(code,name,total,expireAt,remain,maxUses,tier,replace); refreshTierViews();
        if(shareDialog!=null&&shareDialog.isShowing()) updateShareDialog(code,name,total,expireAt,remain,maxUses,replace);
        setStatus(replace?I18n.tr("ps_status_switched_updating"):I18n.tr("ps_status_code_ready"),Ui.SUB); seedAfterShare(torrentPath,tracker,name,replace);
    }
    /**
     * For a new share it adds a seed with the file's parent folder as the data location. For a
     * switch it retargets the existing seed to the new tracker, and if that fails it tries adding
     * the seed afresh before reporting. A failure keeps the code but shows a warning on the result
     * card, plus an error dialog for new shares.
     */
    private void seedAfterShare(final String torrent,final String tracker,final String dispName,final boolean replace){final File dir=currentFile.getParentFile(); io.execute(new Runnable(){@Override public void run(){try{final P2PTask task;if(replace) task=p2p.updatePrivateSeedTracker(torrent,tracker);else task=p2p.addPrivateSeed(torrent,dir==null?null:dir.getAbsolutePath(),tracker,dispName);main.post(new Runnable(){@Override public void run(){if(replace) setStatus(I18n.tr("ps_status_switched_seeding"),Ui.GREEN);else{setStatus(I18n.tr("ps_status_seeding",task.name),Ui.GREEN);hideResultWarning();}}});}catch(Exception e){final String msg=friendlyError(e);if(replace){try{p2p.addPrivateSeed(torrent,dir==null?null:dir.getAbsolutePath(),tracker,dispName);main.post(new Runnable(){@Override public void run(){setStatus(I18n.tr("ps_status_switched_seeding"),Ui.GREEN);}});return;}catch(Exception ignored){}}main.post(new Runnable(){@Override public void run(){if(replace){setStatus(I18n.tr("ps_status_switch_not_updated",msg),Ui.RED);showResultWarning(I18n.tr("ps_warn_switch_not_updated"));}else{setStatus(I18n.tr("ps_status_seed_failed",msg),Ui.RED);showResultWarning(I18n.tr("ps_warn_seed_failed"));showErrorDialog(I18n.tr("ps_dlg_seed_failed_title"),I18n.tr("ps_dlg_seed_failed_msg",msg));}}});}}});}

    /**
     * Sets currentCode again so copy works, hides any old warning, and refreshes the last-share
     * card from the just-saved preferences. A switch only shows a warning and a toast, while a new
     * share opens the dialog.
     */
    private void showShareResult(String code,String name,long total,String expireAt,int remain,int maxUses,int tier,boolean replace){currentCode=code; resultCode.setText(code); resultMeta.setText(I18n.tr("ps_result_meta",name,Ui.fmtSize(total),fmtExpire(expireAt),remain,maxUses,tierShort(tier))); resultMeta.setTextColor(Ui.SUB); resultWarn.setVisibility(View.GONE); resultCard.setVisibility(View.VISIBLE); renderLast(); if(replace){resultWarn.setText(I18n.tr("ps_warn_switched")); resultWarn.setVisibility(View.VISIBLE); toast(I18n.tr("ps_toast_switched"));}else showShareDialog(code,name,total,expireAt,remain,maxUses,tier);}

    /**
     * Builds a dialog that mirrors the card with its own tier chips. The dismiss listener clears
     * the dialog references only if this dialog is still the current one, so a newer dialog keeps
     * its views.
     */
    private void showShareDialog(String code,String name,long total,String expireAt,int remain,int maxUses,int tier){LinearLayout box=Ui.vertical(act);box.setPadding(Ui.dp(act,4),Ui.dp(act,6),Ui.dp(act,4),Ui.dp(act,2));box.addView(Ui.text(act,I18n.tr("ps_label_code"),12,Ui.SUB,false));TextView codeView=Ui.text(act,code,32,Ui.PRIMARY,true);codeView.setGravity(Gravity.CENTER);codeView.setPadding(0,Ui.dp(act,8),0,Ui.dp(act,8));codeView.setLetterSpacing(0.12f);codeView.setTextIsSelectable(true);box.addView(codeView);TextView meta=Ui.text(act,I18n.tr("ps_dialog_meta",name,Ui.fmtSize(total),fmtExpire(expireAt),remain,maxUses,tierShort(tier)),13,Ui.TEXT,false);box.addView(meta);TextView tierTitle=Ui.text(act,I18n.tr("ps_tier_title"),12,Ui.SUB,true);tierTitle.setPadding(0,Ui.dp(act,12),0,Ui.dp(act,6));box.addView(tierTitle);dialogTierViews=new TextView[TIER_KEYS.length];box.addView(buildTierSwitcher(dialogTierViews));TextView tierHint=Ui.text(act,I18n.tr("ps_tier_hint"),10,Ui.HINT,false);tierHint.setPadding(0,Ui.dp(act,6),0,0);box.addView(tierHint);TextView warn=Ui.text(act,"",11,Ui.ORANGE,false);warn.setPadding(0,Ui.dp(act,8),0,0);warn.setVisibility(View.GONE);box.addView(warn);dialogCode=codeView;dialogMeta=meta;dialogWarn=warn;refreshTierViews(dialogTierViews);final AlertDialog dialog=new AlertDialog.Builder(act).setTitle(I18n.tr("ps_dlg_created_title")).setView(box).setPositiveButton(I18n.tr("common_copy_code"),new android.content.DialogInterface.OnClickListener(){@Override public void onClick(android.content.DialogInterface d,int i){copyCurrentCode();}}).setNegativeButton(I18n.tr("common_close"),null).create();dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){@Override public void onDismiss(android.content.DialogInterface d){if(shareDialog==dialog){shareDialog=null;dialogCode=null;dialogMeta=null;dialogWarn=null;dialogTierViews=null;}}});shareDialog=dialog;dialog.show();}
    /**
     * Uses currentTier, already set by applyShareResult, so the meta line shows the new tier; the
     * warning appears only after a switch.
     */
    private void updateShareDialog(String code,String name,long total,String expireAt,int remain,int maxUses,boolean replace){if(dialogCode!=null)dialogCode.setText(code);if(dialogMeta!=null)dialogMeta.setText(I18n.tr("ps_dialog_meta",name,Ui.fmtSize(total),fmtExpire(expireAt),remain,maxUses,tierShort(currentTier)));if(dialogWarn!=null){if(replace){dialogWarn.setText(I18n.tr("ps_dialog_warn_switched"));dialogWarn.setVisibility(View.VISIBLE);}else dialogWarn.setVisibility(View.GONE);}refreshTierViews(dialogTierViews);}

    /**
     * Fills target with one equal-width chip per tier in index order, so refreshTierViews can
     * match chip i to tier i.
     */
    private LinearLayout buildTierSwitcher(TextView[] target){LinearLayout row=Ui.horizontal(act);for(int i=0;i<TIER_KEYS.length;i++){TextView chip=Ui.text(act,tierShort(i),12,Ui.SUB,true);chip.setGravity(Gravity.CENTER);chip.setPadding(Ui.dp(act,6),Ui.dp(act,9),Ui.dp(act,6),Ui.dp(act,9));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);if(i>0)p.leftMargin=Ui.dp(act,6);chip.setLayoutParams(p);final int tier=i;chip.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){switchTier(tier);}});target[i]=chip;row.addView(chip);}return row;}
    /**
     * Ignores taps while switching or on the current tier; without a created share it shows a
     * toast instead.
     */
    private void switchTier(int tier){if(switching)return;if(currentFile==null||currentCodeRaw.length()==0){toast(I18n.tr("ps_err_no_switch"));return;}if(tier==currentTier)return;startShare(currentFile,tier,true);}
    /**
     * Updates both chip sets; the dialog set is null when no dialog is open.
     */
    private void refreshTierViews(){refreshTierViews(resultTierViews);refreshTierViews(dialogTierViews);}
    /**
     * Highlights the chip of currentTier. While switching it dims all chips to half opacity and
     * disables them.
     */
    private void refreshTierViews(TextView[] target){if(target==null)return;for(int i=0;i<target.length;i++){TextView chip=target[i];if(chip==null)continue;boolean selected=(i==currentTier);chip.setTextColor(selected?Color.WHITE:Ui.SUB);chip.setBackground(Ui.round(selected?Ui.PRIMARY:0xFFF2F3F5,10));chip.setAlpha(switching?0.5f:1f);chip.setEnabled(!switching);}}

    /**
     * Passes on the trimmed input; an empty entry only shows a toast.
     */
    private void showClaimDialog(){final EditText input=new EditText(act);input.setHint(I18n.tr("ps_claim_hint"));input.setTextSize(15);new AlertDialog.Builder(act).setTitle(I18n.tr("ps_claim_title")).setView(input).setPositiveButton(I18n.tr("ps_claim_confirm"),new android.content.DialogInterface.OnClickListener(){@Override public void onClick(android.content.DialogInterface d,int i){String code=input.getText().toString().trim();if(code.length()==0){toast(I18n.tr("ps_claim_empty"));return;}claim(code);}}).setNegativeButton(I18n.tr("action_cancel"),null).show();}
    /**
     * Redeems a code on the worker and adds a private download from the magnet, the decoded
     * torrent or both. An undecodable torrent counts as absent, and the claim fails if neither is
     * present. remaining_uses defaults to -1, so the count line is left out when the server omits
     * it. API errors are mapped by business code, and other errors show their message or a retry
     * text. The success dialog can jump to tab 1.
     */
    private void claim(final String code){if(p2p==null)p2p=P2P.get(act);setStatus(I18n.tr("ps_status_verifying"),Ui.SUB);io.execute(new Runnable(){@Override public void run(){try{JSONObject resp=Api.privateShareClaim(code);String magnet=resp.optString("magnet","");String tracker=resp.optString("announce","");String b64=resp.optString("torrent_b64","");byte[] torrentBytes=null;if(b64.length()>0){try{torrentBytes=Base64.decode(b64,Base64.DEFAULT);}catch(Throwable ignored){}}if(magnet.length()==0&&torrentBytes==null)throw new Exception(I18n.tr("ps_err_no_download_info"));String name=resp.optString("name","");int remain=resp.optInt("remaining_uses",-1);String expireAt=resp.optString("expire_at","");final P2PTask task=p2p.addPrivateDownload(magnet,torrentBytes,tracker,name);main.post(new Runnable(){@Override public void run(){setStatus(I18n.tr("ps_status_joined",task.name),Ui.GREEN);String msg=I18n.tr("ps_claim_ok_detail");if(remain>=0)msg+=I18n.tr("ps_claim_remain",remain);if(expireAt.length()>0)msg+=I18n.tr("ps_expire_line",fmtExpire(expireAt));new AlertDialog.Builder(act).setTitle(I18n.tr("ps_claim_ok_title")).setMessage(msg).setPositiveButton(I18n.tr("ps_claim_go_download"),new android.content.DialogInterface.OnClickListener(){@Override public void onClick(android.content.DialogInterface d,int i){act.showTab(1);}}).setNegativeButton(I18n.tr("ps_claim_stay"),null).show();}});}catch(final Api.ApiException e){final String msg=claimErrorText(e);main.post(new Runnable(){@Override public void run(){setStatus(I18n.tr("ps_status_claim_failed",msg),Ui.RED);showErrorDialog(I18n.tr("ps_dlg_claim_failed_title"),msg);}});}catch(final Exception e){final String msg=safeText(e.getMessage(),I18n.tr("ps_err_claim_retry"));main.post(new Runnable(){@Override public void run(){setStatus(I18n.tr("ps_status_claim_failed",msg),Ui.RED);showErrorDialog(I18n.tr("ps_dlg_claim_failed_title"),msg);}});}}});}

    /**
     * Uses the provider's display name, then the URI's last path segment, then "shared.bin". Query
     * errors are swallowed, and the cursor is closed in every case.
     */
    private String displayName(Uri uri){Cursor cursor=null; try{cursor=act.getContentResolver().query(uri,null,null,null,null); if(cursor!=null&&cursor.moveToFirst()){int index=cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if(index>=0){String name=cursor.getString(index); if(name!=null&&name.length()>0)return name;}}}catch(Exception ignored){}finally{if(cursor!=null)try{cursor.close();}catch(Exception ignored){}} String name=uri.getLastPathSegment(); return name==null||name.length()==0?"shared.bin":name;}
    /**
     * Replaces characters not allowed in file names with underscores, so "a:b?.txt" becomes
     * "a_b_.txt". It writes into a new PrivateSend folder named by the current millisecond time,
     * so repeated picks of the same name don't overwrite each other. It copies in 128 KiB chunks
     * and closes both streams on success and on failure.
     */
    private File copyToSend(Uri uri,String name) throws Exception{String safe=name.replaceAll("[\\\\/:*?\"<>|]","_"); if(safe.length()==0)safe="shared.bin"; File dir=new File(p2p.saveDir(),"PrivateSend/"+System.currentTimeMillis()); if(!dir.exists()&&!dir.mkdirs())throw new Exception(I18n.tr("ps_err_create_dir")); File out=new File(dir,safe); InputStream in=act.getContentResolver().openInputStream(uri); if(in==null)throw new Exception(I18n.tr("ps_err_read_file")); FileOutputStream os; try{os=new FileOutputStream(out);}catch(Exception e){try{in.close();}catch(Exception ignored){} throw e;} try{byte[] b=new byte[131072]; int n; while((n=in.read(b))>0)os.write(b,0,n); os.flush(); return out;}finally{try{os.close();}catch(Exception ignored){} try{in.close();}catch(Exception ignored){}}}
    /**
     * Returns null for a missing, empty or over-4 MiB file and on any read error, so the caller
     * simply omits the torrent.
     */
    private byte[] readAll(File f){try{if(!f.isFile())return null; long size=f.length(); if(size<=0||size>4L*1024L*1024L)return null; byte[] data=new byte[(int)size]; FileInputStream in=new FileInputStream(f); int off=0; try{while(off<data.length){int n=in.read(data,off,data.length-off); if(n<=0)break; off+=n;}}finally{in.close();} return data;}catch(Exception ignored){return null;}}
    /**
     * Copy errors are ignored; the toast shows only when the clipboard service exists.
     */
    private void copyText(String code){try{ClipboardManager cm=(ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE); if(cm!=null){cm.setPrimaryClip(ClipData.newPlainText("share_code",code)); Ui.toast(act,I18n.tr("ps_toast_copied"));}}catch(Exception ignored){}}
    /**
     * Lists files on the worker. An empty folder offers the system picker. Otherwise each item
     * shows name, size and relative path, and an extra last item, whose index equals the list
     * size, opens the system picker.
     */
    private void showFileChooser(){if(p2p==null)p2p=P2P.get(act); final File dir=p2p.saveDir(); setStatus(I18n.tr("ps_status_reading_dir"),Ui.SUB); io.execute(new Runnable(){@Override public void run(){final List<File> files=collectFiles(dir); main.post(new Runnable(){@Override public void run(){setStatus("",Ui.HINT); if(files.isEmpty()){new AlertDialog.Builder(act).setTitle(I18n.tr("ps_dlg_empty_dir_title")).setMessage(I18n.tr("ps_dlg_empty_dir_msg",dir.getAbsolutePath())).setPositiveButton(I18n.tr("ps_pick_other_short"),new android.content.DialogInterface.OnClickListener(){@Override public void onClick(android.content.DialogInterface d,int i){pickSystemFile();}}).setNegativeButton(I18n.tr("action_cancel"),null).show(); return;} String[] labels=new String[files.size()+1]; for(int i=0;i<files.size();i++){File f=files.get(i); labels[i]=f.getName()+"  ·  "+Ui.fmtSize(f.length())+"\n"+relative(f);} labels[files.size()]=I18n.tr("ps_pick_other_menu"); new AlertDialog.Builder(act).setTitle(I18n.tr("ps_pick_file_title")).setMessage(dir.getAbsolutePath()).setItems(labels,new android.content.DialogInterface.OnClickListener(){@Override public void onClick(android.content.DialogInterface d,int i){if(i==files.size())pickSystemFile(); else showPreset(files.get(i));}}).setNegativeButton(I18n.tr("action_cancel"),null).show();}});}});}
    /**
     * A cancelled pick (null URI) does nothing.
     */
    private void pickSystemFile(){ act.pickPrivateFile(new MainActivity.FilePickCallback(){@Override public void onFilePicked(Uri uri){if(uri!=null)pickAndShare(uri);}}); }
    /**
     * Depth-first search down to depth 3 for the largest non-empty, non-hidden file. Only a
     * strictly larger size replaces the current best, so among equal sizes the first one found
     * wins.
     */
    private File largestFile(File dir,int depth){if(dir==null||depth>3)return null; File[] kids=dir.listFiles(); if(kids==null)return null; File best=null; for(File f:kids){if(f.isHidden())continue; if(f.isFile()){if(f.length()>0&&(best==null||f.length()>best.length()))best=f;}else if(f.isDirectory()){File inner=largestFile(f,depth+1); if(inner!=null&&(best==null||inner.length()>best.length()))best=inner;}} return best;}
    /**
     * tier must be 0 to 2; any other value throws an index error.
     */
    private String tierShort(int tier){return I18n.tr(TIER_KEYS[tier]);}
    /**
     * Upper-cases, strips non-alphanumerics and inserts a dash after the fourth character: "
     * ab12cd34 " gives "AB12-CD34", while "ab12" stays "AB12".
     */
    private String prettyCode(String code){if(code==null)return "";String cleaned=code.trim().toUpperCase(java.util.Locale.US).replaceAll("[^A-Z0-9]","");return cleaned.length()>4?cleaned.substring(0,4)+"-"+cleaned.substring(4):cleaned;}
    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and formats it in the device zone without seconds.
     * Unparsable input is shown as given, and empty input as the unknown text.
     */
    private String fmtExpire(String iso){if(iso==null||iso.length()==0)return I18n.tr("common_unknown");try{SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",java.util.Locale.US);in.setTimeZone(TimeZone.getTimeZone("UTC"));Date date=in.parse(iso);if(date!=null){SimpleDateFormat out=new SimpleDateFormat("yyyy-MM-dd HH:mm",java.util.Locale.getDefault());out.setTimeZone(TimeZone.getDefault());return out.format(date);}}catch(Exception ignored){}return iso;}
    /**
     * Falls back to the stored code when none is in memory, so the last share can still be copied
     * after the screen is reopened.
     */
    private void copyCurrentCode(){String code=currentCode.length()>0?currentCode:prefs().getString("code","");if(code.length()==0){toast(I18n.tr("ps_toast_no_code"));return;}copyText(code);}    private void showResultWarning(String text){resultWarn.setText(text);resultWarn.setVisibility(View.VISIBLE);} private void hideResultWarning(){resultWarn.setVisibility(View.GONE);} private void showErrorDialog(String title,String message){new AlertDialog.Builder(act).setTitle(title).setMessage(message).setPositiveButton(I18n.tr("action_got_it"),null).show();}
    /** 把后端/运行时异常映射成用户可读文案。 */
    private String friendlyError(Throwable e){
        // Business codes are checked before HTTP status. A 4001 rejection is refined by its
        // message: one mentioning "tier" or "replace" gets its own text, and others are wrapped as
        // a torrent-check error. HTTP code 0 is treated as a network failure.
        if(e instanceof Api.ApiException){
            Api.ApiException ae=(Api.ApiException)e;
            if(ae.bizCode==5000) return I18n.tr("ps_err_server_code");
            if(ae.bizCode==4030) return I18n.tr("ps_err_feature_off");
            if(ae.bizCode==4001){String message=safeText(ae.getMessage(),I18n.tr("ps_err_pick_again"));if(message.contains("tier"))return I18n.tr("ps_err_tier_invalid");if(message.contains("replace"))return I18n.tr("ps_err_replace_invalid");return I18n.tr("ps_err_torrent_check",message);}
            if(ae.code==0) return I18n.tr("common_network_error");
            if(ae.code==404) return I18n.tr("ps_err_unsupported_share");
            return safeText(ae.getMessage(),I18n.tr("ps_err_http",ae.code));
        }
        return safeText(e.getMessage(),I18n.tr("ps_err_create_fallback"));
    }
    /** 把领取失败的业务码映射成用户可读文案。 */
    private String claimErrorText(Api.ApiException e){
        // Business codes take precedence; after them, HTTP status 0 means a network failure and
        // 404 an unsupported claim.
        switch(e.bizCode){
            case 4040: return I18n.tr("ps_claim_err_notfound");
            case 4031: return I18n.tr("ps_claim_err_disabled");
            case 4033: return I18n.tr("ps_claim_err_used_up");
            case 4032: return I18n.tr("ps_claim_err_expired");
            case 4030: return I18n.tr("ps_claim_err_feature_off");
        }
        if(e.code==0) return I18n.tr("common_network_error");
        if(e.code==404) return I18n.tr("ps_claim_err_unsupported");
        return safeText(e.getMessage(),I18n.tr("ps_claim_err_invalid"));
    }
    /**
     * Null and empty both count as missing.
     */
    private static String safeText(String s,String fallback){return s==null||s.length()==0?fallback:s;}

    private void setStatus(final String msg){setStatus(msg,Ui.HINT);}
    /**
     * Always posts, so it can be called from the worker; on the main thread the change appears
     * after the current task, in call order.
     */
    private void setStatus(final String msg,final int color){main.post(new Runnable(){@Override public void run(){status.setTextColor(color);status.setText(msg);}});}
    /**
     * postStatus is the worker-side alias of setStatus; toast also posts to the main thread.
     */
    private void postStatus(final String msg){setStatus(msg);} private void toast(final String msg){main.post(new Runnable(){@Override public void run(){Ui.toast(act,msg);}});}
}
