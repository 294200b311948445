/*
 * Runs an anti-addiction identity check for an Android game. init validates the configuration,
 * initializes the real-name service and loads localized labels. It then waits for network, fetches
 * the server time and holiday flag, starts a one-second clock on the main looper, and either
 * handles a stored identity or opens the real-name dialog. Submitted names and ID numbers go
 * through verifyIdentity, which checks the format and age level, then saves locally or asks the
 * official service, and finally updates currentInfo. For minors, currentMillis, holiday and
 * currentInfo decide through isPlayTimeAllowed whether play continues, and registered
 * CheckListeners receive age, message, holiday and close events.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.norrovia.idcheck.ui.DialogUtil;
import cn.norrovia.idcheck.ui.ToastUtil;
import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.ResourceUtil;
import cn.norrovia.idcheck.util.SystemUtil;
import com.alibaba.fastjson.JSONObject;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class IdentityCheck {

  private static boolean debug;
  private static final String TAG = "IdentityCheck";
  /**
   * Default labels shared process-wide because they are static; init replaces the first five with
   * localized resource strings, while the rest keep these literals.
   */
  protected static String    dialogTitle      = "提示";
  protected static String    networkUnavailableMsg= "网络无连接，请检查网络设置";
  protected static String    antiAddictionTitle = "防沉迷提示";
  protected static String    exitLabel = "退出";
  protected static String    confirmLabel    = "确认";
  protected static String    idNumberEmptyMsg    = "身份证号不能为空";
  protected static String    nameEmptyMsg        = "姓名不能为空";
  protected static String    nameAndIdEmptyMsg   = "姓名与身份证号不能为空";
  protected static String    chineseCharOnlyMsg     = "请输入中文字符";
  protected static String    invalidCharMsg   = "请输入有效字符，中文字符或间隔符·";
  protected static String    invalidIdCharMsg      = "请输入有效字符，阿拉伯数字0-9或大写字母X";
  protected static String    idFormatErrorMsg      = "身份证号码格式错误";
  protected static String    alreadyVerifiedMsg    = "您已实名";
  protected static String    verifySuccessMsg      = "实名认证成功";
  protected static String    nameIdMismatchMsg       = "姓名与身份证号不匹配";
  protected static String    verifyErrorMsg       = "身份信息验证出错";
  protected static String    unsupported15DigitMsg       = "不支持15位身份证号";
  protected static String    underReviewMsg       = "您的身份信息成功通过初步校验，但仍处于认证状态中，后续将对您的身份信息重新进行认证";

  /**
   * Created lazily by openRealNameDialog and set back to null by dismissDialog, so the next open
   * builds a fresh dialog.
   */
  private IdentityCheckDialog        verifyDialog;
  /**
   * Cleared in the dialog's onClosed callback so a later showRealNameDialog call creates a new
   * one.
   */
  private RealNameDialog             realNameDialog;
  private DialogConfig               config;
  private Activity              activity;
  private Handler           handler;
  /**
   * Server time in milliseconds, set by fetchServerTime and advanced by 1000 on each clock tick;
   * zero means no time yet, which isPlayTimeAllowed treats as not allowed for minors and
   * getRemainingMinutes as 0 minutes.
   */
  private long              currentMillis;
  /**
   * Installed only when the minor notice dialog is dismissed; while it is null the clock never
   * blocks and ticks do nothing extra.
   */
  private ClockListener      clockListener;

  private static IdentityCheck      instance;
  /**
   * Identity whose age drives the play-time checks; while it is null isPlayTimeAllowed returns
   * true.
   */
  private IdentityInfo currentInfo;
  /**
   * addListener skips null but not duplicates, so a listener added twice receives each event
   * twice.
   */
  private List<CheckListener> listeners = new ArrayList<CheckListener>();
  private boolean holiday = false;
  /**
   * Becomes true only after the real-name service reports itself initialized; openRealNameDialog,
   * verifyIdentity, isVerified and reportOnline all return early while it is false.
   */
  private boolean initialized = false;

  /**
   * Creates the shared instance on the first call and returns that same object afterwards;
   * calculateAge reads the clock through it.
   */
  public static IdentityCheck getInstance() {
    if (instance == null) {
      instance = new IdentityCheck();
    }
    return instance;
  }

  /**
   * Ages 0 to 17 map to type 1, so only minors get the notice, which may instead show the
   * forbidden dialog; adults and unknown ages (-1) are only stored.
   */
  private void updateCurrentInfo(Activity activity, IdentityInfo info) {
    currentInfo = info;
    if (info.getIdentityType() == 1) { // 未成年人
      // 显示未成年人提示
      showAntiAddictionNotice(activity);
    }
  }

  /**
   * Reuses an open dialog instead of stacking a second one. With reopen true, closing it hands the
   * user to the verification dialog through openRealNameDialog.
   */
  private void showRealNameDialog(Activity activity, final boolean reopen) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (realNameDialog == null) {
          RealNameDialog.DialogListener listener = new RealNameDialog.DialogListener() {
            @Override
            public void onClosed() {
              realNameDialog = null;
              if (reopen) {
                openRealNameDialog(activity);
              }
            }
          };
          realNameDialog = new RealNameDialog(activity, listener);
        }
        realNameDialog.show();
      }
    });
  }

  /**
   * Passes the computed age, which can be -1 for an empty ID, to every registered listener.
   */
  private void notifyAge(IdentityInfo info) {
    for (CheckListener listener : listeners) {
      listener.onAge(info.getAge());
    }
  }

  private void notifyMessage(String msg) {
    for (CheckListener listener : listeners) {
      listener.onMessage(msg);
    }
  }

  /**
   * Polls the status once after the configured delay; a non-positive interval falls back to 10 *
   * 60 * 1000 = 600000 ms. verifyIdentity passes its own callback, so a query that again answers
   * code 2 schedules another poll, repeating until the code changes.
   */
  private void scheduleQuery(String idNumber, RealNameAuth.AuthCallback callback) {
    Logger.warn(TAG, "startQueryTimer");
    int queryInterval = getConfig().getQueryInterval();
    if (queryInterval <= 0) {
      queryInterval = 10 * 60 * 1000;
    }
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        RealNameAuth.query(idNumber, callback);
      }
    }, queryInterval);
  }

  /**
   * Dismissing the no-network dialog reruns this check, so startup cannot reach fetchServerTime
   * until a network is available.
   */
  private void checkNetwork(final Activity activity) {
    if (!SystemUtil.isNetworkAvailable(activity)) {
      DialogUtil.showDialog(activity,
              activity.getString(
                      ResourceUtil.getStringId(activity, "ul_identity_check_warm_prompt")),
              activity.getString(
                      ResourceUtil.getStringId(activity, "ul_identity_check_network_required_by_anti_addiction")),
              new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  checkNetwork(activity);
                }
              });
    } else {
      fetchServerTime(activity);
    }
  }

  private void notifyHoliday(boolean quitApp) {
    for (CheckListener listener : listeners) {
      listener.onHoliday(quitApp);
    }
  }

  /**
   * Shown when a minor is outside allowed play time at notice time; dismissing it notifies
   * onClosed listeners and then exits the app.
   */
  private void showForbiddenDialog(final Activity activity) {
    Resources resources = activity.getResources();
    int resId =
            ResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_forbidden_time_notice");
    DialogUtil.showDialog(activity,
            antiAddictionTitle,
            resources.getString(resId),
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                notifyExit();
                IdentityCheckHelper.exitApp();
              }
            });
  }

  /**
   * Shown by the clock listener when allowed play time runs out during play; dismissal exits
   * exactly as the forbidden dialog does.
   */
  private void showPlayTimeEndDialog(final Activity activity) {
    Resources resources = activity.getResources();
    int resId =
            ResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_play_time_end_notice");
    DialogUtil.showDialog(activity,
            antiAddictionTitle,
            resources.getString(resId),
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                notifyExit();
                IdentityCheckHelper.exitApp();
              }
            });
  }

  /**
   * Dismissing this dialog retries fetchServerTime, so startup never continues without a server
   * time.
   */
  private void showServerErrorDialog(final Activity activity) {
    String title =
            activity.getString(ResourceUtil.getStringId(activity, "ul_identity_check_warm_prompt"));
    String msg =
            activity.getString(ResourceUtil.getStringId(activity, "ul_identity_check_server_unavailable"));
    DialogUtil.showDialog(activity, title, msg, new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        fetchServerTime(activity);
      }
    });
  }

  /**
   * OkHttp delivers these callbacks off the main thread, which is why the clock start and identity
   * handling are posted back with runOnUiThread.
   */
  private void fetchServerTime(final Activity activity) {
    String url = "https://timeserver.example/returntime";
    HttpClient.get(url, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Logger.warn(TAG, "onFailure:" + e.getMessage());
        showServerErrorDialog(activity);
      }

      @Override
      public void onResponse(Call call, Response response) {
        // A failed HTTP status closes the response before retrying through the error dialog.
        if (response == null || !response.isSuccessful()) {
          if (response != null) {
            response.close();
          }
          showServerErrorDialog(activity);
        } else {
          try {
            String json = response.body().string();
            Logger.info(TAG, "onResponse:" + json);
            JSONObject obj = JSONObject.parseObject(json);
            // A missing "date" field yields 0, which later counts as no server time.
            currentMillis = SystemUtil.getLong(obj, "date", 0);
            // 判断当前时间是否是秒级, 如果是秒, 则转换成毫秒
            if (String.valueOf(currentMillis).length() == 10) {
              currentMillis = currentMillis * 1000;
            }

            Logger.info(TAG, "currentMillis:" + currentMillis);

            // A missing flag defaults to 1, so the day is treated as a holiday.
            int isHoliday = SystemUtil.getInt(obj, "isHoliday", 1);
            Logger.info(TAG, "isHoliday:" + isHoliday);
            setHoliday(isHoliday == 1);
          } catch (Exception e) {
            e.printStackTrace();
            showServerErrorDialog(activity);
            return;
          }
          // 运行到UI线程
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              startClock(activity);
              handleVerifiedUser(activity);
            }
          });
        }
      }
    });
  }

  /**
   * Each call posts one tick a second later; the tick adds 1000 ms, calls onTick and calls this
   * method again. shouldBlock is checked before posting, so once it returns true the chain ends
   * and currentMillis stops advancing.
   */
  private void startClock(final Activity activity) {
    // The handler is created once and reused by every later tick.
    if (handler == null) {
      handler = new Handler(Looper.getMainLooper());
    }
    if (shouldBlock()) {
      return;
    }
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        currentMillis += 1000;
        tickTimer();
        startClock(activity);
      }
    }, 1000);
  }

  private void handleVerifiedUser(final Activity activity) {
    // Checks the Activity stored by init, while the identity is loaded through the Activity passed
    // in.
    if (isVerified(this.activity)) {
      IdentityInfo info = IdentityCheckHelper.loadIdentity(activity);
      Logger.info(TAG, "已实名:\n" + info.toString());
      // Forcing the dialog reopens verification even for an already verified user, skipping the
      // age checks and the data report.
      if (config.isForceShowCheckDialog()) {
        openRealNameDialog(activity);
      } else {
        // 年龄限制
        int ageLimit = getConfig().getAgeLevel();
        // Only levels 8, 12 and 16 are enforced. For example, level 12 and age 10 show the age
        // notice, close the verification dialog and reopen it when the notice is dismissed, so the
        // game is not entered.
        if ((ageLimit == 8 || ageLimit == 12 || ageLimit == 16)
            && info.getAge() < ageLimit) {
          Resources resources = activity.getResources();
          int resId = ResourceUtil.getStringId(activity,
                  "ul_identity_check_game_age_level_notice");
          String msg = String.format(resources.getString(resId), ageLimit);
          dismissDialog();
          DialogUtil.showDialog(activity, antiAddictionTitle, msg,
                  new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                      openRealNameDialog(IdentityCheck.this.activity);
                    }
                  });
          return;
        }
        // Listeners learn the age before updateCurrentInfo may show the minor notice; the report
        // with type 1 only logs its result.
        notifyAge(info);
        updateCurrentInfo(activity, info);
        RealNameAuth.reportUserData(1, new RealNameAuth.AuthCallback() {
          @Override
          public void onResult(RealNameAuth.AuthResult result) {
            Logger.info(TAG, "数据上报结果:" + result);
          }
        });
      }
    } else {
      // No valid stored identity, and isVerified has already cleared any invalid one; the dialog
      // opens with reopen true.
      Logger.warn(TAG, "未实名");
      // 自动打开实名认证弹框
      showRealNameDialog(activity, true);
    }
  }

  /**
   * Records the identity in IdentityRecorder before anything else. If play is not allowed now, the
   * forbidden dialog is shown and no clock listener is installed. Otherwise the remaining minutes
   * are shown, for example 45 at 20:15 server time.
   */
  private void showAntiAddictionNotice(Activity activity) {
    String notice = "";
    IdentityRecorder.getInstance().setIdentityInfo(currentInfo);

    if (!isPlayTimeAllowed()) {
      // 游戏时长达到, 退出游戏
      showForbiddenDialog(activity);
      return;
    }

    Resources resources = activity.getResources();
    int resId =
            ResourceUtil.getStringId(activity,
                    "ul_identity_check_anti_addiction_remain_game_time_notice");
    String msg = String.format(resources.getString(resId), getRemainingMinutes());
    // Charge notices cover under 8, 8 to 15, and 16 to 17; otherwise notice stays empty and the
    // message ends with a blank line.
    if (getConfig().isShowChargeNotice()) {
      if (currentInfo.getAge() < 8) {
        resId =
                ResourceUtil.getStringId(activity,
                        "ul_identity_check_anti_addiction_below_8_years_old_charge_notice");
        notice = resources.getString(resId);
      } else if (currentInfo.getAge() >= 8 && currentInfo.getAge() < 16) {
        resId =
                ResourceUtil.getStringId(activity,
                        "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice");
        notice = resources.getString(resId);
      } else if (currentInfo.getAge() >= 16 && currentInfo.getAge() < 18) {
        resId =
                ResourceUtil.getStringId(activity,
                        "ul_identity_check_anti_addiction_16_to_17_years_old_charge_notice");
        notice = resources.getString(resId);
      }
    }
    // Joins the remaining-time message and the charge notice with a blank line between them.
    msg = String.format("%s\n\n%s", msg, notice);
    DialogUtil.showDialog(activity, antiAddictionTitle, msg,
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                clockListener = new ClockListener() {
                  @Override
                  public boolean isBlocked() {
                    // Returns false once the stored identity is gone, so the clock keeps running
                    // without limits.
                    if (!isVerified(activity)) {
                      return false;
                    }
                    int remainingMinutes = getRemainingMinutes();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(currentMillis);
                    int second = calendar.get(Calendar.SECOND);
                    // Returning true stops the clock chain, so the end-of-time dialog appears once
                    // instead of on every tick.
                    if (!isPlayTimeAllowed()) {
                      showPlayTimeEndDialog(activity);
                      return true;
                    }
                    // Warnings fire at 5, 2 and 1 minutes left, and only on second 0, so each
                    // shows once; for example, remaining 5 at 20:55:00 shows the notice, but not
                    // at 20:55:01.
                    if ((remainingMinutes == 5 || remainingMinutes == 2
                            || remainingMinutes == 1) && second == 0) {
                      Resources resources = activity.getResources();
                      int resId =
                              ResourceUtil.getStringId(activity,
                                      "ul_identity_check_anti_addiction_remain_game_time_notice");
                      String msg =
                              String.format(resources.getString(resId), remainingMinutes);
                      DialogUtil.showDialog(activity, antiAddictionTitle, msg);
                    }
                    return false;
                  }

                  @Override
                  public void onTick() {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(currentMillis);
                    // Logs only when the server time is a whole multiple of 10000 ms, meaning once
                    // every 10 ticks.
                    if ((currentMillis / 1000) % 10 == 0) {
                      Logger.info(TAG, "当前时间:" + currentMillis);
                      SimpleDateFormat sdf =
                              new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                      Logger.info(TAG,
                              "当前时间format:" + sdf.format(calendar.getTime()));
                    }
                  }
                };
              }
            });
  }

  public static boolean isDebug() {
    return debug;
  }

  private void notifyExit() {
    for (CheckListener listener : listeners) {
      listener.onClosed();
    }
  }

  /**
   * A missing listener means no limits, so the clock keeps ticking.
   */
  private boolean shouldBlock() {
    if (clockListener == null) {
      return false;
    }
    return clockListener.isBlocked();
  }

  private void tickTimer() {
    if (clockListener != null) {
      clockListener.onTick();
    }
  }

  /**
   * 打开实名认证框
   */
  public void openRealNameDialog(final Activity activity) {
    // Does nothing before init succeeds. On the UI thread it reuses or creates the verification
    // dialog; a submit goes to verifyIdentity, and a close passes its quitApp flag to the
    // onHoliday listeners.
    if (!initialized) {
      Logger.warn(TAG, "call init() first");
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (verifyDialog == null) {
          IdentityCheckDialog.ResultListener listener =
                  new IdentityCheckDialog.ResultListener() {
                    @Override
                    public void onSubmit(String name, String idNumber) {
                      verifyIdentity(activity, name, idNumber);
                    }

                    @Override
                    public void onClose(boolean quitApp) {
                      notifyHoliday(quitApp);
                    }
                  };
          verifyDialog = new IdentityCheckDialog(activity, listener);
        }
        verifyDialog.show();
      }
    });
  }

  /**
   * @param activity 当前有效的Activity
   * @param config 游戏防沉迷配置信息
   */
  public void init(Activity activity, DialogConfig config, IdentityCheckCallback callback) {
    // Checks run in order: already initialized, check mode 0 (closed), null Activity, null config,
    // null official auth config. Each failure reports through callback when it is non-null and
    // returns without changing state. The mode-0 check guards against a null config itself.
    if (initialized) {
      Logger.info(TAG, "init:already init");
      if (callback != null) {
        callback.onError("init:already init");
      }
      return;
    }
    if (config != null && config.getCheckMode() == 0) {
      Logger.warn(TAG, "init:id check is closed");
      if (callback != null) {
        callback.onError("id check is closed");
      }
      return;
    }
    if (activity == null) {
      Logger.warn(TAG, "init:Activity cannot be null");
      if (callback != null) {
        callback.onError("init:Activity cannot be null");
      }
      return;
    }
    if (config == null) {
      Logger.warn(TAG, "init:ULIdCheckConfig cannot be null");
      if (callback != null) {
        callback.onError("init:ULIdCheckConfig cannot be null");
      }
      return;
    }
    if (config.getOfficialAuthConfig() == null) {
      Logger.warn(TAG, "init:OfficialAuthenticationConfig cannot be null");
      if (callback != null) {
        callback.onError("init:OfficialAuthenticationConfig cannot be null");
      }
      return;
    }
    // Any mode outside 0 to 3 becomes 3; verifyIdentity treats mode 2 as format-only checking and
    // all other modes as official verification.
    if (config.getCheckMode() != 0
        && config.getCheckMode() != 1
        && config.getCheckMode() != 2
            && config.getCheckMode() != 3) {
      config.setCheckMode(3);
    }
    this.activity = activity;
    this.config = config;

    DialogConfig.OfficialAuthConfig authConfig = this.config.getOfficialAuthConfig();
    RealNameAuth.init(activity, authConfig.getAppId(),
            authConfig.getChannelId(), authConfig.getSecretKey(), callback);

    // If the service did not initialize, initialized stays false, so a later init call runs again;
    // the Activity and config stored above are simply replaced.
    if (!RealNameAuth.isInitialized()) {
      return;
    }

    // Set before checkNetwork starts the startup chain, because handleVerifiedUser calls
    // isVerified, which returns false while this is false.
    initialized = true;

    dialogTitle = activity.getString(
            ResourceUtil.getStringId(activity, "ul_common_dialog_title")
    );
    networkUnavailableMsg = activity.getString(
            ResourceUtil.getStringId(activity, "ul_network_not_available")
    );
    antiAddictionTitle = activity.getString(
            ResourceUtil.getStringId(activity, "ul_identity_check_notice_title")
    );
    exitLabel = activity.getString(
            ResourceUtil.getStringId(activity, "ul_btn_exit")
    );
    confirmLabel = activity.getString(
            ResourceUtil.getStringId(activity, "ul_btn_confirm")
    );

    checkNetwork(activity);
  }

  /**
   * 实名认证
   *
   * @param activity Activity
   * @param name 姓名
   * @param idNumber 身份证号
   */
  public void verifyIdentity(final Activity activity, final String name, final String idNumber) {
    // Checks in order: init, name and number through the helper, ID format, age level, an already
    // stored match, network, then mode 2 or the official service. Each early failure returns
    // without touching currentInfo.
    if (!initialized) {
      Logger.warn(TAG, "call init() first");
      return;
    }
    if (!IdentityCheckHelper.validateNameAndNumber(activity, name, idNumber)) {
      return;
    }
    if (!IdentityCheckHelper.isValidIdNumber(idNumber)) {
      ToastUtil.show(activity, idFormatErrorMsg, Toast.LENGTH_SHORT);
      return;
    }

    IdentityInfo info = new IdentityInfo(idNumber, name);
    // Uses the same 8, 12 and 16 rule as handleVerifiedUser, so a too-young ID never reaches
    // storage or the service.
    int ageLimit = getConfig().getAgeLevel();
    if ((ageLimit == 8 || ageLimit == 12 || ageLimit == 16)
            && info.getAge() < ageLimit) {
      Resources resources = activity.getResources();
      int resId =
              ResourceUtil.getStringId(activity, "ul_identity_check_game_age_level_notice");
      String msg = String.format(resources.getString(resId), ageLimit);
      dismissDialog();
      DialogUtil.showDialog(activity, antiAddictionTitle, msg, new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          openRealNameDialog(IdentityCheck.this.activity);
        }
      });
      return;
    }
    IdentityInfo identityInfo = IdentityCheckHelper.loadIdentity(activity);
    // The same name and number as the stored record skip the network entirely and just re-enter
    // the game with the stored identity.
    if (identityInfo != null
            && idNumber.equals(identityInfo.getIdentityNumber())
            && name.equals(identityInfo.getName())) {
      ToastUtil.show(activity, alreadyVerifiedMsg, Toast.LENGTH_SHORT);
      dismissDialog();
      notifyAge(identityInfo);
      updateCurrentInfo(activity, identityInfo);
      return;
    }
    if (!SystemUtil.isNetworkAvailable(activity)) {
      // 检查网络连接
      ToastUtil.show(activity, networkUnavailableMsg, Toast.LENGTH_SHORT);
      Logger.warn(TAG, networkUnavailableMsg);
      return;
    }
    // Mode 2 accepts any correctly formatted ID, saving it locally without contacting the service.
    if (config.getCheckMode() == 2) {
      Logger.info(TAG, "仅身份证号码校验格式");
      dismissDialog();
      // 存到本地
      IdentityCheckHelper.saveIdentity(this.activity, info);
      notifyAge(info);
      updateCurrentInfo(activity, info);
      ToastUtil.show(activity, verifySuccessMsg, Toast.LENGTH_SHORT);
      return;
    }
    Logger.info(TAG, "使用政府官方实名认证");
    // Code 0 is a failure passed to listeners as text; code 1 saves the identity and enters the
    // game. Code 2 (still authenticating) enters the game only if the config allows it, without
    // saving locally, and starts polling. Other codes are ignored.
    final RealNameAuth.AuthCallback callback = new RealNameAuth.AuthCallback() {
      @Override
      public void onResult(RealNameAuth.AuthResult result) {
        Logger.info(TAG, "onResult:" + result.toString());
        switch (result.getCode()) {
          case 0 :
            notifyMessage(result.toString());
            ToastUtil.show(activity, result.getMsg(), Toast.LENGTH_SHORT);
            break;
          case 1 :
            IdentityInfo info = new IdentityInfo(idNumber, name);
            // 存到本地
            IdentityCheckHelper.saveIdentity(activity, info);
            // 进入游戏
            updateCurrentInfo(activity, info);
            // 关闭弹框
            dismissDialog();
            ToastUtil.show(activity, result.getMsg(), Toast.LENGTH_SHORT);
            // 回调给CP
            notifyAge(info);
            break;
          case 2 :
            if (getConfig().isAllowAuthenticating()) {
              // 当认证状态为2（认证中）时
              // 关闭弹框
              dismissDialog();
              ToastUtil.show(activity, underReviewMsg, Toast.LENGTH_LONG);
              info = new IdentityInfo(idNumber, name);
              updateCurrentInfo(activity, info);
              // 开启定时查询
              scheduleQuery(idNumber, this);
              notifyAge(info);
            } else {
              ToastUtil.show(activity, result.getMsg(), Toast.LENGTH_LONG);
              // 通知CP
              notifyMessage(result.toString());
            }
            break;
          default:
            break;
        }
      }
    };
    // An ID already waiting for review is queried instead of submitted again.
    if (RealNameAuth.isInAuthState(idNumber)) {
      RealNameAuth.query(idNumber, callback);
    } else {
      RealNameAuth.verifyIdentity(name, idNumber, callback);
    }
  }

  public void addListener(CheckListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }
  
  protected void setHoliday(boolean holiday) {
    this.holiday = holiday;
  }
  
  /**
   * Valid only with a non-empty name and an ID that passes the format check; any other stored
   * state, including none, is cleared, so a bad record is removed on every call.
   */
  public boolean isVerified(Context context) {
    if (!initialized) {
      Logger.warn(TAG, "call init() first");
      return false;
    }
    IdentityInfo info = IdentityCheckHelper.loadIdentity(context);
    if (info != null) {
      String idNumber = info.getIdentityNumber();
      String name = info.getName();
      if (name != null && !"".equals(name) && IdentityCheckHelper.isValidIdNumber(idNumber)) {
        return true;
      }
    }
    IdentityCheckHelper.clearIdentity(context);
    return false;
  }
  
  /**
   * 未成年人是否允许登录游戏
   */
  protected boolean isPlayTimeAllowed() {
    if (currentInfo != null) {
      if (currentInfo.getAge() >= 18) {
        return true;
      } else if (currentMillis == 0) {
        // 未获取到当前时间
        return false;
      }
      // A minor may play only when it is a holiday and the server hour is 20. A holiday is the
      // server flag, a configured special date or a configured weekday. For example, 20:30 on a
      // special weekday is allowed, while 21:00 on that day or 20:30 on an ordinary day is not.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(currentMillis);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      boolean todayIsHoliday = isHoliday();
      if (!todayIsHoliday) { // 不是节假日, 查看配置的特殊日期
        if (IdentityCheckHelper.isSameDayInList(config.getSpecialDates(), currentMillis)) {
          todayIsHoliday = true;
        } else {
          todayIsHoliday = IdentityCheckHelper.isDayOfWeekIn(config.getSpecialWeekdays(), currentMillis);
        }
      }
      // 20 ~ 21 点
      if (todayIsHoliday && hour == 20) {
      } else {
        return false;
      }
      return true;
    }
    return true;
  }
  
  /**
   * 未成年人剩余游戏时长
   *
   * @return 分钟
   */
  protected int getRemainingMinutes() {
    // Counts down within hour 20 only, for example 60 - 58 = 2 at 20:58 or 60 at 20:00; any other
    // hour gives 0. Holidays are not checked here.
    if (currentMillis == 0) {
      return 0;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(currentMillis);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    if (hour == 20) {
      return 60 - minutes;
    }
    return 0;
  }

  /**
   * 上报用户数据
   */
  public void reportOnline() {
    // Reports with type 0, while handleVerifiedUser reports with type 1; the result is only
    // logged.
    if (!initialized) {
      Logger.warn(TAG, "call init() first");
      return;
    }
    RealNameAuth.reportUserData(0, new RealNameAuth.AuthCallback() {
      @Override
      public void onResult(RealNameAuth.AuthResult result) {
        Logger.info(TAG, "数据上报结果:" + result);
      }
    });
  }

  /**
   * 关闭实名认证弹窗
   */
  public void dismissDialog() {
    // Posts to the main looper so it can be called from service callbacks on any thread. Setting
    // the field to null makes the next openRealNameDialog build a new dialog.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (verifyDialog != null) {
          verifyDialog.hide();
          verifyDialog = null;
        }
      }
    });
  }

  protected boolean isHoliday() {
    return holiday;
  }

  /**
   * 获取防沉迷信息配置信息
   */
  public DialogConfig getConfig() {
    return config;
  }

  /**
   * 获取初始化时传入的Activity
   */
  public Activity getActivity() {
    return activity;
  }
  
  /**
   * Read by calculateAge, so ages depend on the server time fetched at startup.
   */
  protected long getCurrentMillis() {
    return currentMillis;
  }

  /**
   * 定时器事件监听器
   */
  public static interface ClockListener {
    // 是否停止时钟
    boolean isBlocked();

    /**
     * Called once per tick after currentMillis has advanced; isBlocked is checked before each tick
     * is scheduled.
     */
    void onTick();
  }

  /**
   * Holds a name, an ID number and an age fixed at construction; getIdentityType derives the minor
   * or adult class from that age.
   */
  public static class IdentityInfo {

    private String name;
    private String identityNumber;
    private int age;

    /**
     * An empty identity has age -1, which getIdentityType maps to type 0.
     */
    public IdentityInfo() {
      name = "";
      identityNumber = "";
      age = -1;
    }

    /**
     * The age is computed once here against the current server time, so an identity built before
     * the time arrives is measured against currentMillis 0.
     */
    public IdentityInfo(String identityNumber, String name) {
      this.identityNumber = identityNumber;
      this.name = name;
      this.age = calculateAge(identityNumber);
    }

    public static int calculateAge(String idNumber) {
      // Null or empty input gives -1. Otherwise characters 6 to 13 are read as year, month and
      // day, so input shorter than 14 characters throws StringIndexOutOfBoundsException, and
      // non-digits there throw NumberFormatException.
      if (idNumber == null || "".equals(idNumber)) {
        return -1;
      }
      int birthYear = Integer.parseInt(idNumber.substring(6, 10));
      int birthMonth =
              Integer.parseInt(idNumber.substring(10, 12));
      int birthDay = Integer.parseInt(idNumber.substring(12, 14));
      // 出生日期
      Calendar birthDate = Calendar.getInstance();
      birthDate.set(birthYear, birthMonth, birthDay);
      // 当前日期
      Calendar current = Calendar.getInstance();
      long currentMillis = IdentityCheck.getInstance().getCurrentMillis();
      current.setTimeInMillis(currentMillis);
      if (current.before(birthDate)) {
        return 0;
      }
      int currentYear = current.get(Calendar.YEAR);
      int currentMonth = current.get(Calendar.MONTH) + 1;
      int currentDay = current.get(Calendar.DATE);

      int dayOfMonth = currentDay - birthDay;
      int monthOfYear = currentMonth - birthMonth;

      int age = currentYear - birthYear;

      // 按照减法原理，先day相减，不够向month借；然后month相减，不够向year借；最后year相减。
      if (monthOfYear < 0 || (monthOfYear == 0 && dayOfMonth < 0)) {
        age--;
      }
      return age;
    }

    /**
     * Ages below 0 give 0 (unknown), 0 to 17 give 1 (minor), and 18 or more give 2 (adult).
     */
    public int getIdentityType() {
      if (age < 0) {
        return 0;
      } else if (age < 18) {
        return 1;
      } else {
        return 2;
      }
    }

    public String getName() {
      return name;
    }

    public String getIdentityNumber() {
      return identityNumber;
    }

    public int getAge() {
      return age;
    }

    @Override
    public String toString() {
      // Produces key=value pairs separated by semicolons and ending with a period; it includes the
      // name and ID number, and callers write it to the log.
      StringBuilder builder = new StringBuilder();
      builder.append("identityNumber=").append(getIdentityNumber()).append(";")
              .append("name=").append(getName()).append(";")
              .append("age=").append(getAge()).append(";")
              .append("identityType=").append(getIdentityType()).append(".");
      return builder.toString();
    }
  }

  /**
   * onAge receives the age from notifyAge, onClosed fires just before the app exits, onMessage
   * gets the service result text, and onHoliday gets the verification dialog's quitApp flag.
   */
  public static interface CheckListener {
    void onAge(int age);
    void onClosed();
    void onMessage(String msg);
    void onHoliday(boolean quitApp);
  }
}
