/*
 * Lists the user's conversations, opens, pins or deletes them, and shows a banner when the device
 * is offline or the SDK connection to the server is down. onActivityCreated loads all
 * conversations into the adapter and sets DemoHelper's loaded flag; refreshList reloads them from
 * the SDK only once that flag is set. Pin and delete changes are not drawn here but reported
 * through DemoHelper.notifyConversationListChange. The banner is driven by the network check in
 * onResume and by a connection listener registered in onCreateView and removed in onDestroy.
 */
package com.quavenia.im_demo.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.Constants;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.adapters.ConversationAdapter;
import com.quavenia.im_demo.ui.ChatActivity;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    private ListView listView;
    private android.view.View view;
    /**
     * The list handed to ConversationAdapter; onActivityCreated fills it with a copy of the SDK's
     * conversations, so it is a separate list from the one the SDK returned.
     */
    private List<JXConversation> conversationsListCache = new ArrayList<JXConversation>();
    private List<JXConversation> conversationsList = new ArrayList<JXConversation>();
    private ConversationAdapter conAdapter;
    private RelativeLayout networkRemindLayout;
    private TextView networkRemindTextView;
    private ImageView networkRemindImageView;
    private Button reconnectBtn;

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);

        listView = (ListView) view.findViewById(R.id.lv);
        networkRemindLayout = (RelativeLayout) view.findViewById(R.id.rl_network_remind);
        networkRemindImageView = (ImageView) view.findViewById(R.id.iv_network_remind);
        networkRemindTextView = (TextView) view.findViewById(R.id.tv_network_remind);
        reconnectBtn = (Button) view.findViewById(R.id.btn_reconnect);

        // Removed again in onDestroy.
        JXImManager.Login.getInstance().addConnectionListener(connectionListener);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        conversationsList = JXImManager.Conversation.getInstance().getAllConversations();
        conversationsListCache.clear();
        conversationsListCache.addAll(conversationsList);

        conAdapter = new ConversationAdapter(getActivity(), conversationsListCache);
        listView.setAdapter(conAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        reconnectBtn.setOnClickListener(this);

        // Sets the flag refreshList waits for, so reloads requested before the adapter exists are
        // ignored.
        DemoHelper.getInstance().setMsgFrgmentLoaded(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        // There are no header rows here, so position indexes the adapter directly. Single and
        // group chats open ChatActivity with the username and chat type, a group also passing its
        // subject; any other chat type does nothing.
        final JXConversation conversation = (JXConversation) conAdapter.getItem(position);
        String username = conversation.getUsername();
        JXMessage.ChatType chatType = conversation.getChatType();
        switch (chatType) {
            case SINGLE_CHAT:
                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("extra_chat_with", username).putExtra("extra_chat_type",
                        Constants.CHAT_TYPE_SINGLE));
                break;
            case GROUP_CHAT:
                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("extra_chat_with", username)
                        .putExtra("extra_group_subject", conversation.getSubject())
                        .putExtra("extra_chat_type", Constants.CHAT_TYPE_GROUP));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        final JXConversation conversation = (JXConversation) conAdapter.getItem(position);
        // A pinned conversation gets the second array; the switch below treats entry 0 as the pin
        // toggle and entry 1 as delete for either array.
        int array = R.array.conversation_operation;
        if (conversation.isTop()) {
            array = R.array.conversation_operation2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        AlertDialog ad = builder.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (conversation.isTop()) {
                            conversation.cancelTop();
                        } else {
                            conversation.top();
                        }
                        // The new order is not drawn here; DemoHelper is told so the list can be
                        // reloaded.
                        DemoHelper.getInstance().notifyConversationListChange();
                        break;
                    case 1:
                        removeConversation(conversation);
                        break;

                    default:
                        break;
                }
            }
        }).create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without network the banner shows. With network it is only decided once DemoHelper
        // reports contacts loaded: hidden when connected, shown otherwise; before that it stays as
        // it was.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showNetworkErrorRemind(true);
        } else {
            if (DemoHelper.getInstance().isContactLoaded()) {
                if (JXImManager.Login.getInstance().isConnected()) {
                    showNetworkErrorRemind(false);
                } else {
                    showNetworkErrorRemind(true);
                }
            }
        }
    }

    /**
     * A null activity is only logged; the reload still runs when the adapter exists and the loaded
     * flag is set, fetching every conversation again from the SDK.
     */
    public void refreshList() {
        if (getActivity() == null) {
            Logger.d("getactivity is null");
        }
        if (conAdapter != null && conAdapter != null && DemoHelper.getInstance().isMsgFrgmentLoaded()) {
            conAdapter.refresh(JXImManager.Conversation.getInstance().getAllConversations());
        }
    }

    protected void removeConversation(final JXConversation conversation) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.confirm_to_delete_conversation);
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Messages are cleared before the conversation itself is removed by id; the list
                // then reloads through DemoHelper's notification.
                conversation.removeAllMessages();
                JXImManager.Conversation.getInstance().removeConversation(conversation.getId());
                DemoHelper.getInstance().notifyConversationListChange();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onDestroy() {
        JXImManager.Login.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    /**
     * Does nothing while detached. When shown, text and button follow a fresh network check: with
     * network, the server-disconnected text and a visible reconnect button; without, the network
     * error text and no button. Visibility is only set when it differs.
     */
    public void showNetworkErrorRemind(final boolean isShow) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        if (networkRemindLayout.getVisibility() != android.view.View.VISIBLE) {
                            networkRemindLayout.setVisibility(android.view.View.VISIBLE);
                        }
                        if (CommonUtils.isNetworkAvailable(getActivity())) {
                            networkRemindTextView.setText(getString(R.string.disconnected_with_server));
                            reconnectBtn.setVisibility(android.view.View.VISIBLE);
                        } else {
                            networkRemindTextView.setText(getString(R.string.network_error));
                            reconnectBtn.setVisibility(android.view.View.GONE);
                        }

                    } else {
                        if (networkRemindLayout.getVisibility() != android.view.View.GONE) {
                            networkRemindLayout.setVisibility(android.view.View.GONE);
                        }
                    }

                }
            });

        }
    }

    public void showOperatDialog() {
        new AlertDialog.Builder(getActivity()).setItems(R.array.conversation_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        break;
                }
            }
        }).create().show();
    }

    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()) {
            case R.id.btn_reconnect:

                // Progress of the reconnect is reported back through connectionListener.
                JXImManager.Login.getInstance().reconnect();

                break;

            default:
                break;
        }
    }

    /**
     * Called by the SDK; every view update goes through runOnUiThread, either directly or inside
     * showNetworkErrorRemind.
     */
    JXConnectionListener connectionListener = new JXConnectionListener() {

        @Override
        public void onReconnecting() {
            Logger.d("onReconnecting");
            // Changes only the banner's content, not its visibility: reconnect button shown, icon
            // hidden, text set to reconnecting.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    reconnectBtn.setVisibility(android.view.View.VISIBLE);
                    networkRemindImageView.setVisibility(android.view.View.INVISIBLE);
                    networkRemindTextView.setText(getString(R.string.reconnecting));
                }
            });
        }

        @Override
        public void onConnected() {
            Logger.d("onConnected");
            // The connection state is read again rather than taken from the callback.
            if (JXImManager.Login.getInstance().isConnected())
                showNetworkErrorRemind(false);
            else
                showNetworkErrorRemind(true);
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            Logger.d("onconnect close or error");
            // For codes 1004, 1007 and 1008 the banner is left unchanged; any other code updates
            // it from the current connection state.
            switch (errorCode) {
                case 1004:
                case 1007:
                case 1008:

                    break;

                default:
                    if (JXImManager.Login.getInstance().isConnected())
                        showNetworkErrorRemind(false);
                    else
                        showNetworkErrorRemind(true);
                    break;
            }
        }
    };
}
