/*
 * Shows the accounts saved on the device as a list and lets the user switch to one, remove or
 * delete one, or log out of the current one. The list is built from DeviceUtils.getUserAccounts,
 * with each uid's stored history bean from AccountStorage. Removal requests come back from the
 * list view and go through confirmation dialogs. A switch runs MTOpenAccount.loginWithAppKey with
 * a callback that holds the screen only weakly. The current account is the uid from
 * OpenAccountManager.getUserId, and before the screen closes the LoginStateListener from
 * AccountCallbackHolder is told whether that uid is now empty, still set, or newly logged in. The
 * deleteMode flag, set on each removal request, is read later when the login screen it opened is
 * closed.
 */
package com.renvozo.library.openaccount.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.bean.OpenAccountHistoryBean;
import com.renvozo.library.openaccount.open.AccountOperationCallback;
import com.renvozo.library.openaccount.open.OpenAccountListener2;
import com.renvozo.library.openaccount.open.LoginStateListener;
import com.renvozo.library.openaccount.open.MTOpenAccount;
import com.renvozo.library.openaccount.utils.AccountCallbackHolder;
import com.renvozo.library.openaccount.utils.DeviceUtils;
import com.renvozo.library.openaccount.utils.AccountStorage;
import com.renvozo.library.openaccount.utils.BitmapCache;
import com.renvozo.library.openaccount.utils.NetworkUtils;
import com.renvozo.library.openaccount.utils.OpenAccountManager;
import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.AlertDialog2;
import com.renvozo.library.openaccount.widget.OpenAccountListView;
import com.renvozo.library.openaccount.widget.OpenAccountTitleLayout;
import com.renvozo.library.openaccount.widget.toast.MessageBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click handler for the title's right label and as the removal listener of the
 * history list; both are registered while the views are set up.
 */
public class OpenAccountToggleActivity extends OpenAccountBaseActivity implements View.OnClickListener, 
OpenAccountListView.AccountRemoveListener {

    /**
     * Filled from device storage when the views are set up and on reload; after a confirmed
     * removal, rows are taken out directly without a reload.
     */
    private OpenAccountListView historyList;
    
    /**
     * Starts false; each tap on the right label flips it, and the label reads the complete string
     * while it is true and the edit string while it is false.
     */
    private boolean editMode = false;
    /**
     * Built on the first logout request and reused afterwards, since its handlers depend on no
     * per-call value.
     */
    private AlertDialog2 logoutDialog;
    /**
     * Rebuilt for every deletion of an account other than the current one; the field keeps only
     * the latest dialog so that onDestroy can dismiss it.
     */
    private AlertDialog2 deleteDialog;
    /**
     * Rebuilt for every removal or deletion of the current account; kept only so that onDestroy
     * can dismiss the latest one.
     */
    private AlertDialog2 removeDialog;
    /**
     * Created lazily on the first switch and then reused; its uid and phone are overwritten before
     * each login call, so results apply to the account chosen last.
     */
    private AccountSwitchCallback switchCallback;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate; no code in the base class reads the flag.
        statisticsEnabled = false;
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * No intent data is needed; the account list is read when the views are set up.
     */
    @Override
    void initData() {

    }

    @Override
    void initLayout() {
        setContentView(R.layout.openaccount_toggle_activity);
    }

    @Override
    void initViews() {
        // titleLayout is inherited from the base class; only right-label clicks are routed here.
        titleLayout = (OpenAccountTitleLayout) findViewById(R.id.account_toggle_back_layout);
        titleLayout.setOnRightClickListener(this);
        historyList = (OpenAccountListView) findViewById(R.id.account_toggle_history_list);
        historyList.setOnAccountRemoveCallBack(this);
        // A null result leaves the list as inflated. A non-null list, even an empty one, is handed
        // to setAccounts.
        List<MTOpenAccount.UserAccount> historyAccounts = DeviceUtils.getUserAccounts(this);
        if (historyAccounts != null) {
            List<OpenAccountHistoryBean> accountHistories = new ArrayList<>();
            for (MTOpenAccount.UserAccount userAccount : historyAccounts) {
                // The stored bean supplies the per-uid history data, while phone and uid are set
                // from the device account entry; getHistoryBean has to return a bean for every
                // listed uid.
                OpenAccountHistoryBean history = AccountStorage.getHistoryBean(this, userAccount.getUid());
                history.setPhone(userAccount.getPhone());
                history.setUid(userAccount.getUid());
                accountHistories.add(history);
            }
            
            historyList.setAccounts(accountHistories);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Only the right label's id is acted on; any other view routed here is ignored.
        int id = v.getId();
        if (id == R.id.account_bottom_bar_right_label) {
            // Example: a first tap sets editMode to true and shows the complete text, and a second
            // tap sets it to false and shows the edit text again.
            editMode = !editMode;
            if (editMode) {
                titleLayout.setRightLabelText(getResources().getString(R.string.account_common_complete));
            } else {
                titleLayout.setRightLabelText(getResources().getString(R.string.account_toggle_edit));
            }
            historyList.setEditMode(editMode);
        }
    }

    @Override
    public void showToast(final String message) {
        // Null or empty messages are dropped. Otherwise the bar is posted to the UI thread, so the
        // method can be called from any thread.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageBar.show(OpenAccountToggleActivity.this, message, R.id.account_common_message_fl);
            }
        });
    }

    /**
     * True when the last removal request asked for deletion rather than plain removal; the
     * onLoginClosed handler of launchLoginForResult reads it to decide whether closing login also
     * closes this screen.
     */
    private boolean deleteMode = false;
    
    @Override
    public void showToast2(String message) {
        // Delegates to showToast, so empty messages are dropped here as well.
        showToast(message);
    }

    @Override
    public void onAccountRemoveRequest(final OpenAccountHistoryBean account, final boolean deleteAccount) {
        // The current account is recognised by comparing the active uid (getUserId) with
        // the account's uid; it is "" when nobody is logged in.
        deleteMode = deleteAccount;
        // XXX check is current account
        if (OpenAccountManager.getUserId(this).equals(account.getUid())) {
            // The current account always needs confirmation because its login info will be
            // cleared; deleteAccount chooses the message and whether a new login follows.
            showDeleteConfirm(account, deleteAccount);
            return;
        }
        
        // For any other account, deletion is confirmed and then opens login, while plain removal
        // happens at once with no dialog.
        if (deleteAccount) {
            showRemoveConfirm(account);
        } else {
            // The entry is removed from device storage first and then from the visible list,
            // without rebuilding the list.
            DeviceUtils.removeUserAccount(this, account.getUid());
            historyList.removeAccount(account);
            showToast(getResources().getString(R.string.account_toggle_op_success));
        }
    }

    @Override
    public void launchLoginForResult() {
        // Opens login with no phone preset. Success reports the login and closes this screen.
        // Closing the login screen closes this screen only when deleteMode is true, after
        // reporting onLogout whether or not a uid is still saved; otherwise this screen stays
        // open.
        OpenAccountLoginActivity.startWithPhone(this, false, "", new OpenAccountListener2() {
            @Override
            public void onLoginSuccess() {
                finishAfterLogin();
            }

            @Override
            public void onLoginClosed() {
                if (deleteMode) { // 删除账户后,如果用户点击关闭，则同步登录状态，并关闭页面
                    LoginStateListener loginStateListener = AccountCallbackHolder.getCallback();
                    if (loginStateListener != null) {
                        loginStateListener.onLogout();
                    }
                    finish();
                }
            }
        });
    }
    
    /**
     * Used after a switch found the stored account invalid. Only success is handled, reporting the
     * login and closing; if the login screen is closed, this screen stays open.
     */
    private void loginAndFinish(String phone) {
        OpenAccountLoginActivity.startWithPhone(this, false, phone, new OpenAccountListener2() {
            @Override
            public void onLoginSuccess() {
                LoginStateListener loginStateListener = AccountCallbackHolder.getCallback();
                if (loginStateListener != null) {
                    loginStateListener.onLoginSuccess();
                }
                finish();
            }
        });
    }
    
    /**
     * Tells the registered listener, if any, about the login and then closes; it runs after a
     * successful switch or a fresh login.
     */
    private void finishAfterLogin() {
        LoginStateListener loginStateListener = AccountCallbackHolder.getCallback();
        if (loginStateListener != null) {
            loginStateListener.onLoginSuccess();
        }
        finish();
    }
    
    @Override
    public void showLogoutDialog() {
        // With no current uid there is nothing to log out, so the state is reported and the page closes
        // at once.
        if (TextUtils.isEmpty(OpenAccountManager.getUserId(this))) {
            syncLoginState();
            finish();
            return;
        }
        
        // Built once and reused, because its handlers capture no per-call value.
        if (logoutDialog == null) {
            logoutDialog = new AlertDialog2.Builder(this).setMessage(getResources().getString(R.string.account_toggle_logout_message))
                .setPositiveButton(R.string.account_common_sure, 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login info is cleared before syncLoginState runs, so the
                                // empty uid makes the listener get onLogout rather than
                                // onStillLoggedIn.
                                OpenAccountManager.clearLoginInfo(OpenAccountToggleActivity.this);
                                syncLoginState();
                                OpenAccountToggleActivity.this.finish();
                            }
                        })
                .setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                    
                    // Cancel only dismisses the dialog; the screen stays open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        }
        logoutDialog.show();
    }

    @Override
    public void switchAccount(OpenAccountHistoryBean account) {
        // The network check comes first, so an offline tap on any row, the current account
        // included, shows the no-network message.
        if (!NetworkUtils.isNetworkAvailable(this)) {
	    	showToast(getResources().getString(R.string.account_common_network_no));
            return;
        }
        
        // A null account or a null uid is ignored without any message.
        if (account == null || account.getUid() == null) {
            return;
        }
        
        String curUid = OpenAccountManager.getUserId(this);
        // Tapping the current account does nothing.
        if (account.getUid().equals(curUid)) {
            return;
        }
        if (switchCallback == null) {
            switchCallback = new AccountSwitchCallback(this, account.getUid(), account.getPhone());
        }
        switchCallback.setUid(account.getUid());
        switchCallback.setPhone(account.getPhone());
        // Results arrive through AccountSwitchCallback: onStart shows loading, onSuccess saves the
        // uid and closes, onAccountInvalid drops the account and opens login, and onFinish hides
        // loading.
        MTOpenAccount.loginWithAppKey(this, account.getUid(), account.getPhone(), switchCallback);
    }
    
    @Override
    protected void onDestroy() {
        // After the base teardown, the message bar is cleared, every dialog still held is
        // dismissed, AccountCallbackHolder is released and the bitmap cache is emptied.
        super.onDestroy();
        MessageBar.clear(this);
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (removeDialog != null) {
            removeDialog.dismiss();
        }
        
        AccountCallbackHolder.release();
        BitmapCache.getInstance().clearCache();
    }

    /**
     * Rebuilds the rows from storage; it is called when a switch reports the account invalid. A
     * null result leaves the old rows in place.
     */
    public void reloadAccounts() {
        List<MTOpenAccount.UserAccount> historyAccounts = DeviceUtils.getUserAccounts(this);
        if (historyAccounts != null) {
            List<OpenAccountHistoryBean> accountHistories = new ArrayList<>();
            for (MTOpenAccount.UserAccount userAccount : historyAccounts) {
                OpenAccountHistoryBean history = AccountStorage.getHistoryBean(this, userAccount.getUid());
                history.setPhone(userAccount.getPhone());
                history.setUid(userAccount.getUid());
                accountHistories.add(history);
            }
            
            historyList.setAccounts(accountHistories);
        }
    }
    
    /**
     * Confirms removal or deletion of the logged-in account. Removal shows the logout message and
     * deletion shows the delete message. On confirm the login info is cleared and the entry
     * removed; removal then shows success, while deletion opens login for a new account.
     */
    private void showDeleteConfirm(final OpenAccountHistoryBean account, final boolean deleteAccount) {
        int messageId = R.string.account_toggle_logout_message;
        if (deleteAccount) {
            messageId = R.string.account_toggle_delete_message;
        }
        
        removeDialog = new AlertDialog2.Builder(this).setMessage(getResources().getString(messageId))
            .setPositiveButton(R.string.account_common_sure, 
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login info is cleared and, as for any removed account, its
                            // history entry in storage goes too.
                            OpenAccountManager.clearLoginInfo(OpenAccountToggleActivity.this);
                            DeviceUtils.removeUserAccount(OpenAccountToggleActivity.this, account.getUid());
                            
                            historyList.removeAccount(account);
                            if (!deleteAccount) {
                                showToast(getResources().getString(R.string.account_toggle_op_success));
                            } else { // 输入新账户
                                launchLoginForResult();
                            }
                        }
                    })
            .setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();

        removeDialog.show();
    }
    
    private void showRemoveConfirm(final OpenAccountHistoryBean account) {
        // Built anew on each call because the listener captures this account.
            deleteDialog = new AlertDialog2.Builder(this).setMessage(getResources().getString(R.string.account_toggle_delete_message))
                .setPositiveButton(R.string.account_common_sure, 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Serves accounts other than the current one, so the login info is
                                // left alone. The success message is shown before the entry is
                                // removed and before login opens.
                                showToast(getResources().getString(R.string.account_toggle_op_success));
                                DeviceUtils.removeUserAccount(OpenAccountToggleActivity.this, account.getUid());
                                historyList.removeAccount(account);
                                launchLoginForResult();
                            }
                        })
                .setNegativeButton(R.string.account_common_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        deleteDialog.show();
    }

    @Override
    protected boolean canFinish() {
        // Reports the login state every time the base class asks whether the screen may finish;
        // the base class's answer is returned unchanged.
        syncLoginState();
        return super.canFinish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports the state and finishes directly, and returns true to consume the event so
        // that the base class's key handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            syncLoginState();
            finish();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Empty uid means logged out; any uid means still logged in. Nothing happens when no
     * listener is registered.
     */
    private void syncLoginState() {
        LoginStateListener loginStateListener = AccountCallbackHolder.getCallback();
        if (loginStateListener != null) {
            if (TextUtils.isEmpty(OpenAccountManager.getUserId(OpenAccountToggleActivity.this))) {
                loginStateListener.onLogout();
            } else {
                loginStateListener.onStillLoggedIn();
            }
        }
    }
    
    /**
     * Static, and holding the activity only through a weak reference, so a pending login does not
     * keep the screen alive. Every callback does nothing once the activity is gone or finishing.
     */
    private static class AccountSwitchCallback extends AccountOperationCallback {
        private WeakReference<OpenAccountToggleActivity> activityRef;
        /**
         * The account being switched to; onSuccess saves it as current and onAccountInvalid
         * removes it from storage.
         */
        private String uid;
        private String phone;
        private AccountSwitchCallback(OpenAccountToggleActivity activity, String uid, String phone) {
            activityRef = new WeakReference<OpenAccountToggleActivity>(activity);
            this.uid = uid;
            this.phone = phone;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        @Override
        public void onStart() {
            OpenAccountToggleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.showLoading();
        }

        @Override
        public void onSuccess() {
            OpenAccountToggleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // XXX 替换当前uid, 并返回
            OpenAccountManager.saveUserId(activity, uid);
            // The uid is saved before finishing so the listener sees the new account as logged in.
            activity.finishAfterLogin();
        }

        @Override
        public void onAccountInvalid() {
            OpenAccountToggleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The invalid account is dropped from storage and the list rebuilt before a blank
            // login opens, so the row is already gone if the user comes back.
            DeviceUtils.removeUserAccount(activity, uid);
            activity.reloadAccounts();
            // 需要重新登录
            activity.loginAndFinish("");
        }

        @Override
        public void onFinish() {
            OpenAccountToggleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.hideLoading();
        }
    }

  protected void onCreate2(@Nullable Bundle savedInstanceState) {
    // Set before super.onCreate; no code in the base class reads the flag. The toggle
    // screen may be opened again on top of an existing instance.
    statisticsEnabled = false;
    super.onCreate(savedInstanceState);
  }

  void initData2() { }

  /**
   * The layout id is looked up by name through ResourceUtils at run time instead of through R
   * constants.
   */
  void initLayout2() {
    setContentView(ResourceUtils.getLayoutId(this, "openaccount_toggle_activity"));
  }

  void initViews2() {
    // The typed findViewById needs no cast. Clicks on the right label reach the
    // View.OnClickListener method onClick.
    titleLayout = findViewById(ResourceUtils.getViewId(this, "account_toggle_back_layout"));
    titleLayout.setOnRightClickListener(this);

    // 历史列表相关
    historyList = findViewById(ResourceUtils.getViewId(this, "account_toggle_history_list"));
    historyList.setOnAccountRemoveCallBack(this);
    // When getUserAccounts returns null the list is left untouched; no empty list is set.
    List<MTOpenAccount.UserAccount> accounts = DeviceUtils.getUserAccounts(this);
    if (accounts != null) {
      List<OpenAccountHistoryBean> historyBeans = new ArrayList<>();
      for (MTOpenAccount.UserAccount account : accounts) {
        // Each uid's stored bean is completed with the phone and uid from the device entry before
        // it is added.
        OpenAccountHistoryBean bean = AccountStorage.getHistoryBean(this, account.getUid());
        bean.setPhone(account.getPhone());
        bean.setUid(account.getUid());
        historyBeans.add(bean);
      }
      historyList.setAccounts(historyBeans);
    }
  }

  /**
   * The id compared against is looked up by name on every click. A match flips editMode, swaps the
   * label between the complete and edit strings, and passes the mode to the list.
   */
  public void onClick2(View view) {
    // 切换编辑模式
    if (view.getId() == ResourceUtils.getViewId(this, "account_bottom_bar_right_label")) {
      editMode = !editMode;
      if (editMode) {
        titleLayout.setRightLabelText(
            getResources().getString(ResourceUtils.getStringId(this, "account_common_complete")));
      } else {
        titleLayout.setRightLabelText(
            getResources().getString(ResourceUtils.getStringId(this, "account_toggle_edit")));
      }
      historyList.setEditMode(editMode);
    }
  }

  /**
   * Empty text is dropped; the container id is looked up by name inside the runnable posted to the
   * UI thread.
   */
  public void showToast3(final String toast) {
    if (TextUtils.isEmpty(toast)) return;
    runOnUiThread(new Runnable() {
      @Override public void run() {
        MessageBar.show(OpenAccountToggleActivity.this, toast,
            ResourceUtils.getViewId(OpenAccountToggleActivity.this, "account_common_message_fl"));
      }
    });
  }

  /**
   * The latest confirmation for removing or deleting the current account; it is rebuilt on every
   * call and dismissed in onDestroy2.
   */
  private AlertDialog2 confirmDialog;

  /**
   * Created on the first tap of another account and reused; its uid and phone are reset before
   * each login.
   */
  private OpenAccountToggleActivity.WeakAccountCallback loginCallback;

  public void onShowMessage(final String message) {
    // Goes through showToast, so null or empty messages are dropped.
    showToast(message);
  }

  public void onAccountRemove(final OpenAccountHistoryBean bean, boolean delete) {
    // Remembered so that onLoginClosed knows whether the login screen was reached through a delete
    // flow.
    deleteMode = delete;
    String myUid = OpenAccountManager.getUserId(this);
    // The current account is confirmed with the delete flag passed through. For other accounts
    // only deletion asks first; plain removal happens at once and shows success.
    if (myUid.equals(bean.getUid())) {
      showRemoveConfirm(bean, delete);
    } else {
      if (delete) {
        showDeleteConfirm(bean);
      } else {
        DeviceUtils.removeUserAccount(this, bean.getUid());
        historyList.removeAccount(bean);
        showToast(
            getResources().getString(ResourceUtils.getStringId(this, "account_toggle_op_success")));
      }
    }
  }

  public void onAddAccount() {
    // Opens login with no phone preset. When login is closed and deleteMode is true, onLogout is
    // reported and this screen closes; otherwise it stays open.
    OpenAccountLoginActivity.startWithPhone(this, false, "", new OpenAccountListener2() {
      @Override public void onLoginSuccess() {
        // After a new login succeeds, the listener is told of the login and this screen closes.
        notifyLoginAndFinish();
      }

      @Override public void onLoginClosed() {
        if (deleteMode) {
          LoginStateListener sessionListener = AccountCallbackHolder.getCallback();
          if (sessionListener != null) {
            sessionListener.onLogout();
          }
          finish();
        }
      }
    });
  }

  /**
   * An empty phone opens the phone login with no account preselected.
   */
  private void startToggleLogin(String phone) {
    // Only success is handled: the login is reported and the screen closes. Closing the login
    // screen leaves this screen open.
    OpenAccountLoginActivity.startWithPhone(this, false, phone, new OpenAccountListener2() {
      @Override public void onLoginSuccess() {
        LoginStateListener sessionListener = AccountCallbackHolder.getCallback();
        if (sessionListener != null) {
          sessionListener.onLoginSuccess();
        }
        finish();
      }
    });
  }

  private void notifyLoginAndFinish() {
    // Calls onLoginSuccess on the registered listener, if there is one, and then finishes.
    LoginStateListener sessionListener = AccountCallbackHolder.getCallback();
    if (sessionListener != null) {
      sessionListener.onLoginSuccess();
    }
    finish();
  }

  public void onLogout() {
    // With no saved uid there is nothing to confirm, so the state is reported and the screen
    // closes. Otherwise a dialog built once and reused asks for confirmation.
    String uid = OpenAccountManager.getUserId(this);
    if (TextUtils.isEmpty(uid)) {
      updateSessionState();
      finish();
      return;
    }
    if (logoutDialog == null) {
      logoutDialog = new AlertDialog2.Builder(this).setMessage(
          getResources().getString(ResourceUtils.getStringId(this, "account_toggle_logout_message")))
          .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  // The uid is cleared before updateSessionState, so the listener receives
                  // onLogout.
                  OpenAccountManager.clearLoginInfo(OpenAccountToggleActivity.this);
                  updateSessionState();
                  finish();
                }
              })
          .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
              })
          .create();
    }
    logoutDialog.show();
  }

  public void onAccountClick(OpenAccountHistoryBean bean) {
    // The offline check runs before every other check. After it, a null bean or uid and the
    // current account are ignored; any other account starts a login by app key with the reused
    // callback pointed at it.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      showToast(
          getResources().getString(ResourceUtils.getStringId(this, "account_common_network_no")));
      return;
    }
    if (bean == null || bean.getUid() == null) {
      return;
    }

    String myUid = OpenAccountManager.getUserId(this);
    if (bean.getUid().equals(myUid)) {
      return;
    }

    if (loginCallback == null) {
      loginCallback = new OpenAccountToggleActivity.WeakAccountCallback(this, bean.getUid(),
          bean.getPhone());
    }

    loginCallback.setUid(bean.getUid());
    loginCallback.setPhone(bean.getPhone());

    MTOpenAccount.loginWithAppKey(this, bean.getUid(), bean.getPhone(), loginCallback);
  }

  protected void onDestroy2() {
    // After the base teardown, every dialog still held is dismissed, the message bar is cleared,
    // the callback holder is released and the bitmap cache is emptied.
    super.onDestroy();
    MessageBar.clear(this);
    if (logoutDialog != null) logoutDialog.dismiss();
    if (deleteDialog != null) deleteDialog.dismiss();
    if (confirmDialog != null) confirmDialog.dismiss();

    AccountCallbackHolder.release();
    BitmapCache.getInstance().clearCache();
  }

  /**
   * Rebuilds the rows from storage when WeakAccountCallback reports an invalid account; a null
   * result keeps the current rows.
   */
  public void loadHistoryList() {
    List<MTOpenAccount.UserAccount> accounts = DeviceUtils.getUserAccounts(this);
    if (accounts != null) {
      List<OpenAccountHistoryBean> historyBeans = new ArrayList<>();
      for (MTOpenAccount.UserAccount account : accounts) {
        OpenAccountHistoryBean bean = AccountStorage.getHistoryBean(this, account.getUid());
        bean.setPhone(account.getPhone());
        bean.setUid(account.getUid());
        historyBeans.add(bean);
      }
      historyList.setAccounts(historyBeans);
    }
  }

  /**
   * Confirms for the logged-in account: on confirm its login info is cleared and its entry removed
   * from storage and from the list. Removal then shows success, while deletion opens login through
   * onAddAccount.
   */
  private void showRemoveConfirm(final OpenAccountHistoryBean bean, final boolean isDelete) {
    int messageId = ResourceUtils.getStringId(this, "account_toggle_logout_message");
    if (isDelete) {
      messageId = ResourceUtils.getStringId(this, "account_toggle_delete_message");
    }
    confirmDialog = new AlertDialog2.Builder(this).setMessage(getResources().getString(messageId))
        .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                OpenAccountManager.clearLoginInfo(OpenAccountToggleActivity.this);
                // remove from storage and list;
                DeviceUtils.removeUserAccount(OpenAccountToggleActivity.this, bean.getUid());
                historyList.removeAccount(bean);
                if (!isDelete) {
                  showToast(getResources().getString(
                      ResourceUtils.getStringId(OpenAccountToggleActivity.this,
                          "account_toggle_op_success")));
                } else {
                  onAddAccount();
                }
              }
            })
        .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
              }
            })
        .create();
    confirmDialog.show();
  }

  private void showDeleteConfirm(final OpenAccountHistoryBean bean) {
    // Built anew on each call because the click handler captures the bean passed in.
      deleteDialog = new AlertDialog2.Builder(this).setMessage(getResources().getString(
          ResourceUtils.getStringId(this, "account_toggle_delete_message")))
          .setPositiveButton(ResourceUtils.getStringId(this, "account_common_sure"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  // The success text is shown before the entry is removed and login opens; login
                  // info is not cleared, because this path serves accounts other than the current
                  // one.
                  showToast(getResources().getString(
                      ResourceUtils.getStringId(OpenAccountToggleActivity.this,
                          "account_toggle_op_success")));
                  DeviceUtils.removeUserAccount(OpenAccountToggleActivity.this, bean.getUid());
                  historyList.removeAccount(bean);
                  onAddAccount();
                }
              })
          .setNegativeButton(ResourceUtils.getStringId(this, "account_common_cancel"),
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
              })
          .create();
    deleteDialog.show();
  }

  protected boolean canFinish2() {
    // Reports the session state before returning the base class's decision on finishing.
    updateSessionState();
    return super.canFinish();
  }

  public boolean onKeyDown2(int keyCode, KeyEvent event) {
    // Only the back key is handled here. It reports the session and finishes without going through
    // canFinish.
    if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
    updateSessionState();
    finish();
    return true;
  }

  /**
   * Reads the uid at call time, so callers clear or save it first. An empty uid gives onLogout,
   * any other uid gives onStillLoggedIn, and nothing is sent when no listener is registered.
   */
  private void updateSessionState() {
    LoginStateListener sessionListener = AccountCallbackHolder.getCallback();
    if (sessionListener != null) {
      String uid = OpenAccountManager.getUserId(this);
      if (TextUtils.isEmpty(uid)) {
        sessionListener.onLogout();
      } else {
        sessionListener.onStillLoggedIn();
      }
    }
  }

  /**
   * Holds the activity weakly, so a pending login keeps nothing alive; each callback returns early
   * once the activity is gone or finishing.
   */
  private static class WeakAccountCallback extends AccountOperationCallback {

    private WeakReference<OpenAccountToggleActivity> activityRef;
    private String uid;
    private String phone;

    private WeakAccountCallback(OpenAccountToggleActivity activity, String uid, String phone) {
      activityRef = new WeakReference<>(activity);
      this.uid = uid;
      this.phone = phone;
    }

    public void setUid(String uid) {
      this.uid = uid;
    }

    public void setPhone(String phone) {
      this.phone = phone;
    }

    @Override public void onStart() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      activity.showLoading();
    }

    @Override public void onSuccess() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      // The toggled uid is saved as current before reporting the login and closing.
      OpenAccountManager.saveUserId(activity, uid);
      activity.notifyLoginAndFinish();
    }

    @Override public void onAccountInvalid() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      // The rejected uid is removed and the list rebuilt before login opens with an empty phone.
      DeviceUtils.removeUserAccount(activity, uid);
      activity.loadHistoryList();
      activity.startToggleLogin("");
    }

    @Override public void onFinish() {
      OpenAccountToggleActivity activity = activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      activity.hideLoading();
    }
  }
}
