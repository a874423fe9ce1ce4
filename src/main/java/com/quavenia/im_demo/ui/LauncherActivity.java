package com.quavenia.im_demo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.db.NoticeDao;
import com.quavenia.im_demo.listeners.ConversationListListener;
import com.quavenia.im_demo.listeners.NetWorkStatusListener;
import com.quavenia.im_demo.listeners.NoticeReceiveListener;
import com.quavenia.im_demo.services.DemoService;
import com.quavenia.im_demo.ui.fragments.ContactFragment;
import com.quavenia.im_demo.ui.fragments.ConversationFragment;
import com.quavenia.im_demo.ui.fragments.MeFragment;
import com.quavenia.im_demo.utils.NotificationUtils;

/**
 * 主界面：会话、联系人、我 三个标签页，未读消息数和新通知提示，右上角“+”菜单
 */
public class LauncherActivity extends BaseActivity implements ConversationListListener, NoticeReceiveListener,
        NetWorkStatusListener {

    private static final int[] TAB_IDS = {R.id.rdoBtn_message, R.id.rdoBtn_contact, R.id.rdoBtn_me};
    private static final int[] TAB_TITLES = {R.string.message, R.string.contact, R.string.me};

    private ViewPager viewPager;
    private RadioGroup tabGroup;
    private TextView unreadMessageView;
    private ImageView unreadNoticeView;
    private PopupWindow addPopupWindow;

    private ConversationFragment conversationFragment;
    private ContactFragment contactFragment;
    private MeFragment meFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        viewPager = (ViewPager) findViewById(R.id.vPager_launcher);
        tabGroup = (RadioGroup) findViewById(R.id.rdoGp_tab);
        unreadMessageView = (TextView) findViewById(R.id.tv_unread_meesage);
        unreadNoticeView = (ImageView) findViewById(R.id.iv_unread_notice);

        actionbarLeftView.setVisibility(View.GONE);
        actionbarRightView.setImageResource(R.drawable.ic_addfriends);

        conversationFragment = new ConversationFragment();
        contactFragment = new ContactFragment();
        meFragment = new MeFragment();
        final Fragment[] pages = {conversationFragment, contactFragment, meFragment};
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.check(TAB_IDS[position]);
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) {
                        viewPager.setCurrentItem(i);
                        actionbarTitleView.setText(TAB_TITLES[i]);
                    }
                }
            }
        });
        tabGroup.check(R.id.rdoBtn_message);
        actionbarTitleView.setText(TAB_TITLES[0]);

        DemoHelper.getInstance().registerConversationListListener(this);
        DemoHelper.getInstance().registerNoticeReceiveListener(this);
        DemoHelper.getInstance().addNetWorkStatusListener(this);
        JXImManager.Login.getInstance().addConnectionListener(connectionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        conversationFragment.refreshList();
        showUnreadCount();
        showNoticeDot();
    }

    @Override
    protected void onDestroy() {
        DemoHelper.getInstance().unregisterConversationListListener(this);
        DemoHelper.getInstance().unregisterNoticeReceiveListener(this);
        DemoHelper.getInstance().removeNetWorkStatusListener(this);
        JXImManager.Login.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    @Override
    public void onConversationChanged() {
        conversationFragment.refreshList();
        showUnreadCount();
    }

    @Override
    public void onNoticeReceived() {
        contactFragment.showNoticeUnreadDot();
        showNoticeDot();
    }

    @Override
    public void isNetworkAvailable(boolean isNetWorkOK) {
        conversationFragment.showNetworkErrorRemind(!isNetWorkOK);
    }

    /**
     * 会话标签上的未读消息总数，超过99显示99+
     */
    private void showUnreadCount() {
        int count = JXImManager.Conversation.getInstance().getAllUnreadCount();
        unreadMessageView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unreadMessageView.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    private void showNoticeDot() {
        boolean hasNotice = NoticeDao.getInstance(this).getUnReadNoticeCount() > 0;
        unreadNoticeView.setVisibility(hasNotice ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_right:
                toggleAddPopupWindow();
                break;
            case R.id.tv_addFriends:
                addPopupWindow.dismiss();
                startActivity(new Intent(this, SearchUserActivity.class));
                break;
            case R.id.tv_multichat:
                addPopupWindow.dismiss();
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
            default:
                break;
        }
    }

    private void toggleAddPopupWindow() {
        if (addPopupWindow == null) {
            View content = View.inflate(this, R.layout.popupwindow_addchat, null);
            content.findViewById(R.id.tv_addFriends).setOnClickListener(this);
            content.findViewById(R.id.tv_multichat).setOnClickListener(this);
            addPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            addPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_addmenu));
            addPopupWindow.setAnimationStyle(R.style.popupwindowAnim);
        }
        if (addPopupWindow.isShowing()) {
            addPopupWindow.dismiss();
        } else {
            addPopupWindow.showAsDropDown(actionbarRightView,
                    getResources().getDimensionPixelSize(R.dimen.popupwindow_locationx),
                    getResources().getDimensionPixelSize(R.dimen.popupwindow_locationy));
        }
    }

    /**
     * “我”页面的退出登录：确认后登出
     */
    public void showLogoutDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.confirm_logout)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).show();
    }

    /**
     * 登出SDK，清除本地会话状态，停止DemoService（登出会清除它注册的监听，登录界面会重新启动它），回到登录界面
     */
    private void logout() {
        JXImManager.Login.getInstance().logout(new JXLogoutCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DemoHelper.getInstance().logout();
                        NotificationUtils.getInstance().removeNotification();
                        stopService(new Intent(LauncherActivity.this, DemoService.class));
                        startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 被迫下线：在其他设备登录(1004)、密码被修改(1007)、用户被删除(1008)，提示后登出
     */
    JXConnectionListener connectionListener = new JXConnectionListener() {
        @Override
        public void onReconnecting() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            final int message;
            switch (errorCode) {
                case 1004:
                    message = R.string.user_login_on_another_divices;
                    break;
                case 1007:
                    message = R.string.user_password_be_modified;
                    break;
                case 1008:
                    message = R.string.user_be_removed;
                    break;
                default:
                    return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(LauncherActivity.this).setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            }).show();
                }
            });
        }
    };
}
