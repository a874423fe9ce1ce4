/*
 * Builds the "me" tab: a list whose header shows the logged-in user's avatar, username and
 * nickname, followed by rows made from parallel icon and title arrays. onCreateView builds the
 * header and rows once per view, and onResume refreshes the two names from the login manager and
 * preferences. onItemClick opens the profile screen for the header and dispatches each row by its
 * icon resource id. Logout is handed to the hosting LauncherActivity.
 */
package com.quavenia.im_demo.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.MeAdapter;
import com.quavenia.im_demo.models.MeItem;
import com.quavenia.im_demo.ui.AboutActivity;
import com.quavenia.im_demo.ui.FeedBackActivity;
import com.quavenia.im_demo.ui.LauncherActivity;
import com.quavenia.im_demo.ui.MeActivity;
import com.quavenia.im_demo.ui.SettingActivity;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * “我”页面：头部为自己的头像、用户名和昵称（进入个人信息），下面是设置、意见反馈、关于和退出登录
 */
public class MeFragment extends Fragment implements AdapterView.OnItemClickListener {

    private TextView userNameView;
    private TextView nickNameView;
    /**
     * Rows in adapter order, without the header; because the header takes list position 0, row i
     * here sits at list position i + 1.
     */
    private final List<MeItem> items = new ArrayList<MeItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_me);
        View header = inflater.inflate(R.layout.me_header_item, null);
        userNameView = (TextView) header.findViewById(R.id.tv_username);
        nickNameView = (TextView) header.findViewById(R.id.tv_nickname);
        // An empty or null username passes 0 instead of a hash, so hashCode is never called on
        // null.
        String userName = JXImManager.Login.getInstance().getLoginUsername();
        ((ImageView) header.findViewById(R.id.iv_photo)).setImageResource(
                CommonUtils.getContactResId(TextUtils.isEmpty(userName) ? 0 : userName.hashCode()));
        listView.addHeaderView(header);

        String[] titles = getResources().getStringArray(R.array.me_textItem);
        // -1 marks a blank spacer row with no title. Titles are taken only for real icons, so
        // setting, feedback, about and logout use titles 0 to 3, and the string array needs at
        // least four entries.
        int[] icons = {R.drawable.ic_setting, R.drawable.ic_feedback, R.drawable.ic_about, -1, R.drawable.ic_logout};
        // The field outlives the view, so a recreated view would otherwise append a second copy of
        // every row.
        items.clear();
        // This spacer row sits right under the header; clicking it lands in the default branch.
        items.add(new MeItem(-1, ""));
        for (int i = 0, t = 0; i < icons.length; i++) {
            items.add(new MeItem(icons[i], icons[i] == -1 ? "" : titles[t++]));
        }
        listView.setAdapter(new MeAdapter(getActivity(), items));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so a nickname stored while another screen was on top shows
        // when this one returns. An empty stored nickname falls back to the username.
        String userName = JXImManager.Login.getInstance().getLoginUsername();
        String nickname = (String) SharedPreferencesUtils.getParam(getActivity(), "user_nickname", "");
        userNameView.setText(userName);
        nickNameView.setText(TextUtils.isEmpty(nickname) ? userName : nickname);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            startActivity(new Intent(getActivity(), MeActivity.class));
            return;
        }
        // Rows are dispatched by icon id, not by index, so reordering the icon array keeps each
        // row's action; spacer rows carry -1 and match no case.
        switch (items.get(position - 1).getImgResId()) {
            case R.drawable.ic_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.drawable.ic_feedback:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.drawable.ic_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            // This only works while the fragment is hosted by LauncherActivity; any other host
            // makes the cast throw ClassCastException.
            case R.drawable.ic_logout:
                ((LauncherActivity) getActivity()).showLogoutDialog();
                break;
            default:
                break;
        }
    }
}
