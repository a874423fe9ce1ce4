/*
 * Renders a conversation's messages as the rows of a ListView, choosing a layout for each message
 * by its direction, its burn-after-read flag and its content kind. getItemViewType and
 * createViewByMessage reach the same grouping, so a recycled row always has the layout getView
 * expects. getView fills a ChatViewHolder, draws the avatar, sender name, sent-status indicators
 * and time header, and then hands the row to the handler for its kind. Each handler wires clicks
 * in one of two ways. Normal mode opens the content or a delete, multi-choice or resend dialog;
 * multi-choice mode toggles the row's checkbox and records the result in the static isSelected
 * map, keyed by message id. enterMultiChosemodel and refreshList fill that map for every listed
 * message before the list redraws.
 */
package com.quavenia.im_demo.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.bumptech.glide.Glide;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Direction;
import com.quavenia.im.chat.common.message.LocationMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im_demo.DemoHelper;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.listeners.VoicePlayListener;
import com.quavenia.im_demo.ui.AmapActivity;
import com.quavenia.im_demo.ui.BurnMessageActivity;
import com.quavenia.im_demo.ui.ChatActivity;
import com.quavenia.im_demo.ui.MeActivity;
import com.quavenia.im_demo.ui.PhotoActivity;
import com.quavenia.im_demo.ui.UserInfoActivity;
import com.quavenia.im_demo.ui.views.CircleImageView;
import com.quavenia.im_demo.utils.CommonUtils;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.SmileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Adapts a List of JXMessage to a ListView through BasicAdapter, which supplies the context and
 * list fields used throughout, since this class does not declare them.
 */
public class ChatAdapter extends BasicAdapter<JXMessage, ListView> {

	/**
	 * Caches the child views of one row so a recycled row can be refilled without repeated
	 * findViewById lookups. getView fills only the fields that exist in the row's layout and
	 * leaves the rest null, which is why getView and the handlers null-check selectBox and the
	 * status views.
	 */
	public static class ChatViewHolder {
		FrameLayout locationLayout;
		ImageView callImageView;
		/**
		 * For call rows this is bound to the same tv_message view as contentView, so listeners set
		 * on it act on the call text itself.
		 */
		TextView callLayout;
		TextView contentView;
		ImageView imgView;
        TextView VCardNickname;
        TextView VCardUsername;
		TextView userName;
		ImageView burnImageView;
		public CheckBox selectBox;
		TextView voiceLengthView;
		ImageView messageStatusView;
		TextView messageStatusTextView;
		TextView messageNoticeTextView;
		TextView timeTextView;
		CircleImageView photoView;
		ImageView unreadDot;
		TextView voiceDurTextView;
		TextView addressTextView;
		TextView progressTextView;
		ImageView videoMarkerView;
        ImageView voicePlayingView;
        ProgressBar messageProgressBar;

        RelativeLayout VCardBg;
    }

	/**
	 * View type ids returned by getItemViewType. The seventeen values 0 to 16 are all distinct,
	 * and ListView requires every id to be below getViewTypeCount, which returns 17.
	 */
	private static final int MESSAGE_TYPE_SEND_TXT = 0;
	private static final int MESSAGE_TYPE_SEND_IMAGE = 2;
	private static final int MESSAGE_TYPE_SEND_VOICE = 4;
	private static final int MESSAGE_TYPE_SEND_VIDEO = 6;
	private static final int MESSAGE_TYPE_SEND_BURN_AFTER_READ = 13;
	private static final int MESSAGE_TYPE_SEND_LOCATION = 11;
	/**
	 * Also used for received notifications, because both directions inflate the same notification
	 * layout.
	 */
	private static final int MESSAGE_TYPE_SEND_GROUP_NOTICE = 8;
	private static final int MESSAGE_TYPE_SEND_VCARD = 15;

	private static final int MESSAGE_TYPE_RECV_TXT = 1;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 3;
	private static final int MESSAGE_TYPE_RECV_VOICE = 5;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 7;

    private static final int MESSAGE_TYPE_RECV_VCARD = 16;

    private static final int MESSAGE_TYPE_RECV_BURN_AFTER_READ = 14;
	private static final int MESSAGE_TYPE_CALL_OUT = 9;
	private static final int MESSAGE_TYPE_CALL_IN = 10;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 12;
	/**
	 * Receipt settings, read once from the IM config in the constructor. They decide whether sent
	 * single-chat messages show delivered or displayed text, and later config changes do not reach
	 * this adapter.
	 */
	private boolean isDeliveredRequired = false;
	private boolean isDisplayRequired = false;
	private LayoutInflater mInflater;
	/**
	 * Switches every handler between normal clicks and checkbox toggling. getView reads it, so a
	 * change only shows after the list redraws.
	 */
	private boolean multiChoseState = false;
	/**
	 * Used by the delete entries of both long-press menus to remove a message by id.
	 */
	private JXConversation conversation;
	/**
	 * Stays null unless the conversation is a group chat; getView looks up member nicknames only
	 * when it is set.
	 */
	private String groupId;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Selection state per message id in multi-choice mode. Because the field is static, one map is
	 * shared by all adapter instances, and each constructor replaces it with a new empty map.
	 */
	private static HashMap<String, Boolean> isSelected;

	public ChatAdapter(Context context, List<JXMessage> list,
					   JXConversation conversation, String groupId) {
		super(context, list);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.conversation = conversation;
		if (conversation.getChatType() == ChatType.GROUP_CHAT)
			this.groupId = groupId;
		isSelected = new HashMap<String, Boolean>();
		isDeliveredRequired = JXImManager.Config.getInstance().isDeliveryRequired();
		isDisplayRequired = JXImManager.Config.getInstance().isDisplayRequired();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Pixel size of the default display, captured once and used by scalleLayout to bound the
		// size of image bubbles.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
	}

	/**
	 * Inflates a fresh row layout for the message. Burn-after-read is checked before content kind,
	 * so all burn messages share one layout per direction, which matches getItemViewType. Most
	 * kinds pick the send layout for SEND and the receive layout for anything else. Burn and VCARD
	 * messages check for RECEIVE explicitly and return null when the direction is neither. Kinds
	 * not listed also return null.
	 */
	@SuppressLint("InflateParams")
	private View createViewByMessage(JXMessage message, int position) {
		View view = null;
		if (message.isBurnAfterRead()) {
			if (message.getDirect() == JXMessage.Direction.SEND) {
				view = mInflater.inflate(R.layout.chat_send_burn_item, null);
			} else if (message.getDirect() == JXMessage.Direction.RECEIVE) {
				view = mInflater.inflate(R.layout.chat_rev_burn_item, null);
			}
			return view;
		}
		switch (message.getType()) {
		case IMAGE:
			if (message.getDirect() == JXMessage.Direction.SEND) {
				return mInflater.inflate(R.layout.chat_send_img_item, null);
			} else {
				return mInflater.inflate(R.layout.chat_rev_image_item, null);
			}
		case TEXT:
			if (message.getDirect() == Direction.SEND) {
				return mInflater.inflate(R.layout.chat_send_text_item, null);
			} else {
				return mInflater.inflate(R.layout.chat_rev_text_item, null);
			}
		case VOICE:
			if (message.getDirect() == JXMessage.Direction.SEND) {
				return mInflater.inflate(R.layout.chat_send_voice_item, null);
			} else {
				return mInflater.inflate(R.layout.chat_rev_voice_item, null);
			}
        case VCARD:
            if (message.getDirect() == JXMessage.Direction.SEND) {
                return mInflater.inflate(R.layout.chat_send_vcard_item, null);
            } else if (message.getDirect() == JXMessage.Direction.RECEIVE) {
                return mInflater.inflate(R.layout.chat_rev_vcard_item, null);
            }
            return view;
		case VIDEO:
			return message.getDirect() == JXMessage.Direction.SEND ? mInflater
					.inflate(R.layout.chat_send_video_item, null) : mInflater
					.inflate(R.layout.chat_rev_video_item, null);
		// Both directions share one notification layout, matching the single view type id they
		// share.
		case NOTIFICATION:
			return mInflater.inflate(R.layout.groupchat_notification_item, null);

		case VIDEO_CALL:
		case VOICE_CALL:
			if (message.getDirect() == JXMessage.Direction.SEND) {
				return mInflater.inflate(R.layout.chat_send_item, null);
			} else {
				return mInflater.inflate(R.layout.chat_rev_item, null);
			}
		case LOCATION:
			if (message.getDirect() == Direction.SEND) {
				return mInflater.inflate(R.layout.chat_send_location_item, null);
			} else {
				return mInflater.inflate(R.layout.chat_recv_location_item, null);
			}
		default:
			break;
		}
		return view;
	}

	/**
	 * Reads only the image header. With inJustDecodeBounds set, decodeFile allocates no pixels and
	 * just fills outWidth and outHeight, returned as {width, height} of the stored file.
	 */
	public static int[] getImageSize(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * Direction is decided first, then burn-after-read before content type, so all burn messages
	 * share one id per direction. Notifications of either direction share one layout and one id.
	 * Kinds not listed fall back to 0, the id of sent text.
	 */
	private int getItemViewType(JXMessage message) {
		int type = 0;
		if (message.getDirect() == JXMessage.Direction.SEND) {
			if (message.isBurnAfterRead()) {
				type = MESSAGE_TYPE_SEND_BURN_AFTER_READ;
			} else if (message.getType() == JXMessage.Type.TEXT) {
				type = MESSAGE_TYPE_SEND_TXT;
			} else if (message.getType() == JXMessage.Type.IMAGE) {
				type = MESSAGE_TYPE_SEND_IMAGE;
			} else if (message.getType() == JXMessage.Type.VOICE) {
				type = MESSAGE_TYPE_SEND_VOICE;
			} else if (message.getType() == JXMessage.Type.VIDEO) {
				type = MESSAGE_TYPE_SEND_VIDEO;
			} else if (message.getType() == JXMessage.Type.NOTIFICATION) {
				type = MESSAGE_TYPE_SEND_GROUP_NOTICE;
			} else if (message.getType() == JXMessage.Type.VOICE_CALL
					|| message.getType() == JXMessage.Type.VIDEO_CALL) {
				type = MESSAGE_TYPE_CALL_OUT;
			} else if (message.getType() == JXMessage.Type.LOCATION) {
				type = MESSAGE_TYPE_SEND_LOCATION;
			} else if (message.getType() == JXMessage.Type.VCARD) {
				type = MESSAGE_TYPE_SEND_VCARD;
			}
		} else {
			if (message.isBurnAfterRead()) {
				type = MESSAGE_TYPE_RECV_BURN_AFTER_READ;
			} else if (message.getType() == JXMessage.Type.NOTIFICATION) {
				type = MESSAGE_TYPE_SEND_GROUP_NOTICE;
			} else if (message.getType() == JXMessage.Type.TEXT) {
				type = MESSAGE_TYPE_RECV_TXT;
			} else if (message.getType() == JXMessage.Type.IMAGE) {
				type = MESSAGE_TYPE_RECV_IMAGE;
			} else if (message.getType() == JXMessage.Type.VOICE) {
				type = MESSAGE_TYPE_RECV_VOICE;
			} else if (message.getType() == JXMessage.Type.VIDEO) {
				type = MESSAGE_TYPE_RECV_VIDEO;
			} else if (message.getType() == JXMessage.Type.VOICE_CALL
					|| message.getType() == JXMessage.Type.VIDEO_CALL) {
				type = MESSAGE_TYPE_CALL_IN;
			} else if (message.getType() == JXMessage.Type.LOCATION) {
				type = MESSAGE_TYPE_RECV_LOCATION;
			} else if (message.getType() == JXMessage.Type.VCARD) {
				type = MESSAGE_TYPE_RECV_VCARD;
			}
		}
		return type;

	}

	/**
	 * Wires the burn-after-read icon. Normal mode opens BurnMessageActivity with the whole message
	 * as a Parcelable extra; the cast fails at runtime unless the message class implements
	 * Parcelable. A long press opens the shared delete or multi-choice dialog. Multi-choice mode
	 * replaces the click with checkbox toggling.
	 */
	private void handlerBurnMessage(final JXMessage message,
									final ChatViewHolder holder, int position) {
		if (!multiChoseState) {
			holder.burnImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,
                            BurnMessageActivity.class).putExtra("JXMessage",
                            (Parcelable) message));
                }
            });

			holder.burnImageView
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showClickDialog(message.getMessageId());
							return true;
						}
					});
		} else {
			holder.burnImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			holder.messageStatusView.setOnClickListener(null);
			holder.burnImageView.setFocusable(false);
		}
	}

	/**
	 * Shows a call record. The icon is picked from the call kind and the direction, and the text
	 * comes from the message content.
	 */
	private void handlerCallMessage(final JXMessage message, ImageView tipImageView, TextView msgTextView,
									final ChatViewHolder holder, int position) {
		if (message.getType() == JXMessage.Type.VOICE_CALL) {
			tipImageView.setVisibility(View.VISIBLE);
			if (message.getDirect() == JXMessage.Direction.SEND) {
				tipImageView.setImageResource(R.drawable.ic_call_out_audio);
			} else {
				tipImageView.setImageResource(R.drawable.ic_call_in_audio);
			}
			// Call records carry their text as a TextMessage; this cast fails at runtime for any
			// other message class.
			TextMessage txtMsg = (TextMessage) message;
			if (txtMsg.getContent() != null)
				msgTextView.setText(txtMsg.getContent());
		} else {
			// Any kind other than VOICE_CALL lands here; in getView's dispatch that is VIDEO_CALL,
			// so it gets the video icons.
			tipImageView.setVisibility(View.VISIBLE);
			if (message.getDirect() == JXMessage.Direction.SEND) {
				tipImageView.setImageResource(R.drawable.ic_call_out_video);
			} else {
				tipImageView.setImageResource(R.drawable.ic_call_in_vedio);
			}
			TextMessage txtMsg = (TextMessage) message;
			if (txtMsg.getContent() != null)
				msgTextView.setText(txtMsg.getContent());
		}

		// Rows are recycled, so each mode branch overwrites or clears the listeners the other mode
		// may have left on this view.
		if (!multiChoseState) {
			holder.callLayout
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showClickDialog(message.getMessageId());
							// Returning false leaves the long press unconsumed, but the click
							// listener is cleared just below, so no click action follows.
							return false;
						}
					});
			holder.callLayout.setOnClickListener(null);
		} else {
			holder.callLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			holder.callLayout.setFocusable(false);
			holder.callLayout.setOnLongClickListener(null);
		}
	}

	/**
	 * Draws an image bubble and sizes it to the picture. Received images use the full local file
	 * first, then the thumbnail, then a placeholder. Sent images show the local file or a default
	 * drawable. scalleLayout runs before each Glide load, so the ImageView already has its bounded
	 * size when the image arrives.
	 */
	private void handlerImageMessage(final ImageMessage imageMessage,
									 int position, final ChatViewHolder holder) {
		
		ImageView imgView = holder.imgView;
		String localPath = imageMessage.getLocalUrl();
		String thumbPath = imageMessage.getThumbnailUrl();
		
		if(imageMessage.getDirect() == JXMessage.Direction.RECEIVE){
			
			// fileIsExists also returns false for a null path; the null test here just skips that
			// call.
			if (localPath != null && fileIsExists(localPath)) {
				scalleLayout(imgView, localPath);
				Glide.with(context).
						load(new File(localPath))
						.fitCenter()
						.crossFade().
						into(imgView);

			} else if(thumbPath != null && fileIsExists(thumbPath)){
				scalleLayout(imgView, thumbPath);
				Glide.with(context).
						load(new File(thumbPath))
						.crossFade().
						into(imgView);

			}else {
				// Neither file is on disk, so the view wraps its content, and Glide shows the
				// default photo placeholder while trying the local path, or null when there is
				// none.
				Logger.e("image is not isexist");
				scalleLayout(imgView, null);
				Glide.with(context).
						load(localPath == null ? null : new File(localPath))
						.placeholder(R.drawable.ic_photo_default)
						.fitCenter()
						.crossFade().
						into(imgView);
			}
			
			// Receive-side status icon. DOWNLOADING and DELIVERED hide it, FAILED shows the
			// failure icon, and any other status leaves it as it was.
			switch (imageMessage.getStatus()) {
			case DOWNLOADING:
				holder.messageStatusView.setVisibility(View.GONE);
				break;
			case FAILED:
				holder.messageStatusView.setVisibility(View.VISIBLE);
				holder.messageStatusView
						.setImageResource(R.drawable.ic_message_status_failed);
				break;
			case DELIVERED:
				holder.messageStatusView.setVisibility(View.GONE);
			default:
				break;
			}
			
		}else {
			if(localPath !=null && fileIsExists(localPath)){
				scalleLayout(imgView, localPath);
				Glide.with(context).
						load(new File(localPath))
						.fitCenter()
						.fitCenter()
						.crossFade()
						.into(imgView);
			}else{
			    
				scalleLayout(imgView, null);
				Glide.with(context)
						.load(R.drawable.ic_photo_default)
						.fitCenter()
						.fitCenter()
						.crossFade()
						.into(imgView);
				
			}
			// Upload progress for sent images. This runs after getView's status block, so hiding
			// the bar here overrides the VISIBLE that block set for SENDING. While SENDING,
			// progress 42 shows "42%". At exactly 100, the text and the bar are both hidden even
			// though the status is still SENDING.
			if (imageMessage.getStatus() == JXMessage.Status.SENDING) {
				holder.progressTextView.setVisibility(View.VISIBLE);
				final int progress = imageMessage.getProgress();
				if (progress == 100) {
					holder.progressTextView.setText(progress + "%");
					holder.progressTextView.setVisibility(View.INVISIBLE);
					holder.messageProgressBar.setVisibility(View.INVISIBLE);
				}else {
					holder.progressTextView.setText(progress + "%");
				}
			} else {
				holder.progressTextView.setVisibility(View.INVISIBLE);
				holder.messageProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		
		if (!multiChoseState) {
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(imageMessage.getDirect() == JXMessage.Direction.SEND &&(imageMessage.getStatus() == JXMessage.Status.FAILED ) || (imageMessage.getStatus() == JXMessage.Status.REJECTED)){
						showReSendDialog(imageMessage);			
					}else{
						// Stops any voice clip that is playing before opening the full-screen
						// viewer.
						if (VoicePlayListener.voicePlayInstance != null && VoicePlayListener.isPlaying) {
							VoicePlayListener.voicePlayInstance.stopPlayVoice();
						}
						// Opening a received image marks it read before the viewer starts.
						if (imageMessage.getDirect() == JXMessage.Direction.RECEIVE) {
							imageMessage.setAsRead();
						}
						// An empty Bundle is attached. The viewer gets the message id, the local
						// path and the direction's enum name as separate extras.
						Bundle bundle = new Bundle();
						context.startActivity(new Intent(context,
								PhotoActivity.class).putExtras(bundle)
								.putExtra("MessageID", imageMessage.getMessageId())
								.putExtra("LocalUrl", imageMessage.getLocalUrl())
								.putExtra("Direction", imageMessage.getDirect().toString()));
						}
					}
				});

			imgView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showClickDialog(imageMessage.getMessageId());
					return true;
				}
			});
		} else {
			imgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						// In selection mode, tapping the picture flips the row's checkbox and
						// stores the new state under the message id.
						getIsSelected().put(imageMessage.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			imgView.setOnLongClickListener(null);
			imgView.setFocusable(false);
		}
	}

	/**
	 * Shows the location label. In normal mode a tap opens the map screen in view mode
	 * (sendLocation false) at the message's coordinates, with the label as the address. If the
	 * message FAILED or was REJECTED, the tap offers a resend instead. A received location is
	 * marked read before the map opens.
	 */
	private void handlerLocationMessage(final LocationMessage message,
										final ChatViewHolder holder, int position) {
		holder.addressTextView.setText(message.getLabel());
		if (!multiChoseState) {
			holder.locationLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.getStatus() == JXMessage.Status.FAILED
                            || message.getStatus() == JXMessage.Status.REJECTED) {
                        showReSendDialog(message);
                    } else {
                        if (message.getDirect() == JXMessage.Direction.RECEIVE) {
                            message.setAsRead();
                        }
                        context.startActivity(new Intent(context, AmapActivity.class)
                                .putExtra("sendLocation", false)
                                .putExtra("latitude", message.getLatitude())
                                .putExtra("longitude", message.getLongitude())
                                .putExtra("address", message.getLabel()));
                    }
                }
            });

			holder.locationLayout
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							showClickDialog(message.getMessageId());
							return true;
						}
					});
		} else {
			holder.locationLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			holder.locationLayout.setOnLongClickListener(null);
			holder.messageStatusView.setOnClickListener(null);
			holder.locationLayout.setFocusable(false);
		}
	}

    /**
     * Notification rows get only the long-press dialog or, in multi-choice mode, checkbox
     * toggling. getView sets their text before calling this.
     */
    private void handlerNotifyMessage(final JXMessage message, final ChatViewHolder holder, int position) {
        if (!multiChoseState) {
            holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showClickDialog(message.getMessageId());
                    return false;
                }
            });
            holder.contentView.setOnClickListener(null);
        } else {
            holder.contentView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (holder.selectBox != null) {
                        holder.selectBox.toggle();
                        getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
                    }
                }
            });
            holder.contentView.setFocusable(false);
            holder.contentView.setOnLongClickListener(null);
        }
    }

    /**
	 * handler text message
	 * 
	 * @param textMessage
	 * @param holder
	 * @param position
	 */
	private void handlerTextMessage(final TextMessage textMessage,
                                    final ChatViewHolder holder, int position) {
		// Emoji codes become image spans first. Linkify then adds web and phone links to the text
		// already in the view, which is why it must follow setText.
		if (textMessage.getContent() != null) {
			Spannable span = SmileUtils.getSmiledText(context,textMessage.getContent());
			holder.contentView.setText(span, BufferType.SPANNABLE);
			Linkify.addLinks(holder.contentView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		}
		
		if (!multiChoseState) {
			// Both the status icon and the bubble offer the resend dialog, but only for FAILED or
			// REJECTED messages; for any other status a tap does nothing.
			holder.messageStatusView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textMessage.getStatus() == JXMessage.Status.FAILED
                            || textMessage.getStatus() == JXMessage.Status.REJECTED) {
                        showReSendDialog(textMessage);
                    }
                }
            });
			
			holder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textMessage.getStatus() == JXMessage.Status.FAILED
                            || textMessage.getStatus() == JXMessage.Status.REJECTED) {
                        showReSendDialog(textMessage);
                    }
                }
            });
			
			// Text rows get their own long-press menu, which adds a copy entry. Positions map to
			// delete (0), copy (1) and multi-choice (2), so the order of
			// R.array.text_message_operation_item must match.
			holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(ChatAdapter.this.context).setItems(
                            R.array.text_message_operation_item, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int pos) {
                                    switch (pos) {
                                        case 0:
                                            conversation.removeMessage(textMessage.getMessageId());
                                            refreshList();
                                            break;
                                        case 1:
                                            ClipboardManager clipboard = (ClipboardManager) context
                                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Copies the raw content rather than the emoji-spanned
                                            // text, as plain text labelled "simple text".
                                            clipboard.setPrimaryClip(ClipData.newPlainText("simple text",
                                                    textMessage.getContent()));
                                            break;
                                        case 2:
                                            enterMultiChosemodel();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return true;
                }
            });
		} else {
			holder.contentView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						getIsSelected().put(textMessage.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			holder.contentView.setOnLongClickListener(null);
			// Clears the resend click, so tapping the status icon while selecting does nothing.
			holder.messageStatusView.setOnClickListener(null);
			holder.contentView.setFocusable(false);
		}
	}

	/**
	 * Draws the thumbnail of a video bubble and wires playback. Received videos use the thumbnail
	 * file when it exists, otherwise a failure-icon placeholder. Sent videos load the thumbnail
	 * whenever its path is set.
	 */
	private void handlerVideoMessage(final ChatViewHolder holder, int position,
									 JXMessage message) {
		// Keeps the play marker drawn above the thumbnail ImageView within their shared parent.
		holder.videoMarkerView.bringToFront();
		ImageView imgView = holder.imgView;
		final VideoMessage videoMessage = (VideoMessage) message;
		final String localpath = videoMessage.getLocalUrl();
		final String thumbnailPath = videoMessage.getThumbnailUrl();

        if (videoMessage.getDirect() == JXMessage.Direction.RECEIVE) {
            if (thumbnailPath != null	&& fileIsExists(thumbnailPath)) {
                Glide.with(context).
                        load(new File(thumbnailPath))
                        .crossFade()
                        .into(imgView);
            } else {
                Logger.e("image is not isexist");
                Glide.with(context).
                        load(localpath == null ? null : new File(localpath))
                        .placeholder(R.drawable.ic_message_status_failed)
                        .fitCenter()
                        .crossFade()
                        .into(imgView);
            }

        } else {

            if (thumbnailPath != null) {
                Glide.with(context).
                        load(new File(thumbnailPath))
                        .fitCenter()
                        .crossFade()
                        .into(imgView);
            }

            // Same progress rules as sent images: a percentage while SENDING, and text and bar
            // hidden at exactly 100 or once the message leaves SENDING.
            if (videoMessage.getStatus() == JXMessage.Status.SENDING) {
                holder.progressTextView.setVisibility(View.VISIBLE);
                final int progress = videoMessage.getProgress();
                if(progress == 100){
                    holder.progressTextView.setText(progress + "%");
                    holder.progressTextView.setVisibility(View.INVISIBLE);
                    holder.messageProgressBar.setVisibility(View.INVISIBLE);
                }else {
                    holder.progressTextView.setText(progress + "%");
                }
            } else {
                holder.progressTextView.setVisibility(View.INVISIBLE);
                holder.messageProgressBar.setVisibility(View.INVISIBLE);
            }

        }

		if (!multiChoseState) {
			imgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (videoMessage.getStatus() == JXMessage.Status.FAILED
							|| videoMessage.getStatus() == JXMessage.Status.REJECTED) {
						showReSendDialog(videoMessage);
					} else {
						if (VoicePlayListener.voicePlayInstance != null&& VoicePlayListener.isPlaying) {
							VoicePlayListener.voicePlayInstance.stopPlayVoice();
						}
						Logger.e("vedio message = " + String.valueOf(videoMessage));
						Logger.e("local path = " + localpath);
						Logger.e("thumb path = " + thumbnailPath);

						// When the full video is on disk, the system is asked to play it through
						// an ACTION_VIEW intent typed video/mp4. Otherwise PhotoActivity opens in
						// video mode (isImage false) with the thumbnail and local paths.
						if (localpath != null&& CommonUtils.fileIsExists(localpath)) {
							Intent videoIntent = new Intent(Intent.ACTION_VIEW);
							videoIntent.setDataAndType(Uri.fromFile(new File(localpath)),	"video/mp4");
							context.startActivity(videoIntent);
						} else {
							// A received video is marked read only on the PhotoActivity path;
							// playing a file already on disk leaves its read state unchanged.
							if(videoMessage.getDirect() == JXMessage.Direction.RECEIVE){
								videoMessage.setAsRead();
							}
							context.startActivity(new Intent(context,PhotoActivity.class)
									.putExtra("MessageID",videoMessage.getMessageId())
									.putExtra("thumbnailPath", thumbnailPath)
									.putExtra("LocalPath", videoMessage.getLocalUrl())
									.putExtra("Direction", videoMessage.getDirect().toString())
									.putExtra("isImage", false));
						}
					}

				}
			});

            imgView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showClickDialog(videoMessage.getMessageId());
                    return true;
                }
            });
        } else {
            imgView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (holder.selectBox != null) {
                        holder.selectBox.toggle();
                        getIsSelected().put(videoMessage.getMessageId(), holder.selectBox.isChecked());
                    }
                }
            });
			imgView.setOnLongClickListener(null);
			imgView.setFocusable(false);
		}
	}

	/**
	 * handler voice message
	 * 
	 * @param holder
	 * @param message
	 * @param position
	 */
	private void handlerVoiceMessage(final ChatViewHolder holder, final JXMessage message,int position) {
		final VoiceMessage voiceMessage = (VoiceMessage) message;
		// Duration is in milliseconds and integer division truncates it to whole seconds: 3500
		// becomes 3 and is shown as 3''.
		int len = voiceMessage.getDuration() / 1000;
		holder.voiceDurTextView.setText(String.valueOf(len) + "''");
		// The blank padding from getVoicLength widens the tappable bubble in step with the clip
		// length.
		if (getVoicLength(len) != null)
			holder.voiceLengthView.setText(getVoicLength(len));

		// Only received clips have an unread dot, and it stays visible until the message is read.
		if (message.getDirect() == JXMessage.Direction.RECEIVE) {
			if (message.isRead()) {
				holder.unreadDot.setVisibility(View.INVISIBLE);
			} else {
				holder.unreadDot.setVisibility(View.VISIBLE);
			}
		}
		// Only the row whose message id matches the clip DemoHelper reports as playing, while
		// VoicePlayListener says playback is on, gets the animation. Every other row gets the
		// static final frame, so a recycled row does not keep another clip's animation.
		if (DemoHelper.getInstance().getPlayingMsgID() != null
				&& ((DemoHelper.getInstance().getPlayingMsgID().equals(message.getMessageId()))) && VoicePlayListener.isPlaying) {
			if (voiceMessage.getDirect() == JXMessage.Direction.SEND) {
				holder.voicePlayingView.setImageResource(R.anim.voice_send);
			} else
				holder.voicePlayingView.setImageResource(R.anim.voic_recive);
			// The cast requires the R.anim resources to be frame animations; start() begins the
			// playing effect.
			AnimationDrawable anim = (AnimationDrawable) holder.voicePlayingView
					.getDrawable();
			anim.start();
		} else {
			if (voiceMessage.getDirect() == JXMessage.Direction.SEND) {
				holder.voicePlayingView
						.setImageResource(R.drawable.voice_send_playing_a3);
			} else {
				holder.voicePlayingView
						.setImageResource(R.drawable.voice_rec_playing_a3);
			}
		}
		if (!multiChoseState) {
			holder.voiceLengthView.setOnClickListener(new VoicePlayListener(message, holder.unreadDot,
							holder.voicePlayingView, this, context));

			holder.messageStatusView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (voiceMessage.getStatus() == JXMessage.Status.FAILED || voiceMessage.getStatus() == JXMessage.Status.REJECTED) {
						showReSendDialog(voiceMessage);
					}
				}
			});
			holder.voiceLengthView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showClickDialog(message.getMessageId());
					return true;
				}
			});
		} else {
			holder.voiceLengthView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (holder.selectBox != null) {
						holder.selectBox.toggle();
						getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
					}
				}
			});
			holder.voiceLengthView.setOnLongClickListener(null);
			holder.messageStatusView.setOnClickListener(null);
			holder.voiceLengthView.setFocusable(false);
		}
	}

	/**
	 * Marks every listed message unselected and discards earlier choices; used when multi-choice
	 * mode starts.
	 */
	private void initMultiChoseDate() {
		for (int i = 0; i < list.size(); i++) {
			getIsSelected().put(list.get(i).getMessageId(), false);
		}
	}

	/**
	 * Adds an unselected entry only for ids not yet in the map, keeping the current choices.
	 * getView unboxes this map's value for each row in multi-choice mode, so every listed id needs
	 * an entry before the list redraws; a missing entry would throw a NullPointerException.
	 */
	private void refreshMultiChose() {
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i).getMessageId();
			if (getIsSelected().get(key) == null) {
				getIsSelected().put(key, false);
			}
		}
	}

	/**
	 * Empties the static selection map, which affects every adapter instance.
	 */
	public void cleanSeleteMap() {
		Logger.e("clean map");
		isSelected.clear();
	}

	/**
	 * Turns on selection mode. It notifies a hosting ChatActivity first, then sets the flag and
	 * resets every entry to false before refreshList redraws, so each row appears with a visible,
	 * unchecked box.
	 */
	public void enterMultiChosemodel() {
		if (context instanceof ChatActivity) {
			((ChatActivity) context).enterMultiChoseState(true);
		}
		multiChoseState = true;
		initMultiChoseDate();
		refreshList();
	}

	/**
	 * Returns false when nothing exists at the path or when File construction throws, as it does
	 * for a null path. It returns true otherwise, including for directories.
	 */
	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the live static map rather than a copy, so callers' changes show in the next redraw.
	 */
	public HashMap<String, Boolean> getIsSelected() {
		return isSelected;
	}
	
	/**
	 * Maps the message at this position through the private overload. ListView uses the id to pass
	 * getView only recycled rows of the same layout.
	 */
	@Override
    public int getItemViewType(int position) {
        JXMessage message = list.get(position);
        return getItemViewType(message);
    }

    /**
     * Builds or reuses a row, then fills it in a fixed order: holder binding, avatar click, sender
     * name and avatar, sent-status indicators, time header, the handler for the row's kind, and
     * finally the checkbox. A reused convertView is trusted to match this message, because
     * getItemViewType gives each layout its own id.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatViewHolder holder = null;
		final JXMessage message = list.get(position);
		JXMessage.Type type = message.getType();
        // New row: inflate by kind and bind only the views that layout has. The burn check comes
        // first because burn messages of every content kind share one layout.
        if (convertView == null) {
			convertView = createViewByMessage(message, position);
			if (message.isBurnAfterRead()) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView.findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView.findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView.findViewById(R.id.tv_message_notice);
                holder.burnImageView = (ImageView) convertView.findViewById(R.id.iv_message_burn);
				holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else if (type == JXMessage.Type.TEXT) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_message);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView.findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView.findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView.findViewById(R.id.tv_message_notice);
				holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else if (type == JXMessage.Type.IMAGE) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.imgView = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView
                        .findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_notice);
                holder.progressTextView = (TextView) convertView
                        .findViewById(R.id.tv_progress);
				holder.selectBox = (CheckBox) convertView
						.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else if (type == JXMessage.Type.VOICE) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.voiceLengthView = (TextView) convertView.findViewById(R.id.tv_voice_message);
                holder.voicePlayingView = (ImageView) convertView.findViewById(R.id.iv_voice_play);
                holder.voiceDurTextView = (TextView) convertView.findViewById(R.id.tv_voice_message_duration);
                holder.unreadDot = (ImageView) convertView.findViewById(R.id.iv_unread_dot);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView
                        .findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_notice);
				holder.selectBox = (CheckBox) convertView
						.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else if (type == JXMessage.Type.VIDEO) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.imgView = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView.findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView.findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView.findViewById(R.id.tv_message_notice);
                holder.progressTextView = (TextView) convertView.findViewById(R.id.tv_progress);
				holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_item);
				holder.videoMarkerView = (ImageView) convertView.findViewById(R.id.iv_video_marker);
				convertView.setTag(holder);
			} else if (type ==  JXMessage.Type.NOTIFICATION) {
                holder = new ChatViewHolder();
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_message);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_item);
                convertView.setTag(holder);
            } else if (type == JXMessage.Type.VOICE_CALL|| type == JXMessage.Type.VIDEO_CALL) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_message);
                holder.callImageView = (ImageView) convertView.findViewById(R.id.iv_call);
                holder.callLayout = (TextView) convertView.findViewById(R.id.tv_message);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else if (type == JXMessage.Type.LOCATION) {
				holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView
                        .findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_notice);
				holder.locationLayout = (FrameLayout) convertView
						.findViewById(R.id.rl_message_location);
				holder.addressTextView = (TextView) convertView
						.findViewById(R.id.tv_address);
				holder.selectBox = (CheckBox) convertView
						.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			}else if (type == JXMessage.Type.VCARD) {
                holder = new ChatViewHolder();
                holder.photoView = (CircleImageView) convertView.findViewById(R.id.iv_photo);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.tv_username);
                holder.messageStatusView = (ImageView) convertView
                        .findViewById(R.id.iv_message_status);
                holder.timeTextView = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.messageProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.pb_message_status);
                holder.messageStatusTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_status);
                holder.messageNoticeTextView = (TextView) convertView
                        .findViewById(R.id.tv_message_notice);
                holder.selectBox = (CheckBox) convertView
                        .findViewById(R.id.cb_item);
                holder.VCardNickname = (TextView)convertView.findViewById(R.id.tv_vcard_nickname);
                holder.VCardUsername =(TextView)convertView.findViewById(R.id.tv_vcard_username);
                holder.VCardBg = (RelativeLayout)convertView.findViewById(R.id.rl_message_bg);
                convertView.setTag(holder);
            }
		} else {
			// Reused row: its holder was stored as the tag when the row was first inflated.
			holder = (ChatViewHolder) convertView.getTag();
		}

		// Notification and chatroom rows get no avatar click; notification holders have no photo
		// view at all.
		if(type !=  JXMessage.Type.NOTIFICATION && message.getChatType() !=JXMessage.ChatType.CHATROOM){
			holder.photoView.setOnClickListener(new OnClickListener() {
				public void onClick(View photoView) {
					// A tap on your own message opens your profile. On anyone else's, the sender's
					// profile opens with request code 5, and the cast requires the context to be a
					// ChatActivity.
					if (message.getDirect() == Direction.SEND) {
						context.startActivity(new Intent(context,MeActivity.class));
					} else {
						((ChatActivity) context).startActivityForResult(
								(new Intent(context, UserInfoActivity.class))
										.putExtra("fromChatWindow",true)
										.putExtra("extra_user_name",message.getFrom())
										.putExtra("isFromGroupChat",true), 5);
					}
                }
            });
		}
		
		// Single-chat messages get only an avatar, chosen by CommonUtils from the hash of the
		// sender id. Notifications are skipped because their holder has no photo view or name
		// view. Every other chat type shows the name line.
		if(message.getChatType() == JXMessage.ChatType.SINGLE_CHAT || message.getType() ==  JXMessage.Type.NOTIFICATION){
			if(message.getChatType() == JXMessage.ChatType.SINGLE_CHAT && message.getType() !=  JXMessage.Type.NOTIFICATION){
				holder.photoView.setImageResource(CommonUtils.getContactResId(message.getFrom().hashCode()));
			}
		}else {
			holder.userName.setVisibility(View.VISIBLE);
			// Group chats resolve the sender to a member. The member's nickname is shown and its
			// hash picks the avatar; when no member is found, the raw sender id is used for both.
			if(groupId != null){
                JXMember member = JXImManager.GroupChat.getInstance().getMember(groupId, message.getFrom());
                if (member != null) {
                    holder.userName.setText(member.getNickName());
                    holder.photoView.setImageResource(CommonUtils.getContactResId(member.getNickName().hashCode()));
                }else {
                    holder.userName.setText(message.getFrom());
                    holder.photoView.setImageResource(CommonUtils.getContactResId(message.getFrom().hashCode()));
                }
            }else {
                // Without a group id, only chatroom messages fill the name and avatar here.
                if(message.getChatType() == JXMessage.ChatType.CHATROOM){
                    holder.userName.setText(message.getFrom());
                    holder.photoView.setImageResource(CommonUtils.getContactResId(message.getFrom().hashCode()));
                }

            }
		}

		// Status indicators exist only for sent rows whose layout has all four status views. Call
		// and notification holders leave them null and skip this block.
		if (message.getDirect() == JXMessage.Direction.SEND) {
			if(holder.messageStatusView != null && holder.messageProgressBar != null && holder.messageStatusTextView != null  && holder.messageNoticeTextView != null){
				// With display receipts on in a single chat, a displayed message shows only the
				// displayed text. Any other message runs a status switch that behaves like the one
				// in the else branch.
				if(isDisplayRequired && message.getChatType() == JXMessage.ChatType.SINGLE_CHAT){
					if(message.getDisplayed() == JXMessage.DISPLAYED){
						holder.messageStatusTextView.setText(context.getString(R.string.message_status_displayed));
						holder.messageStatusTextView.setVisibility(View.VISIBLE);
						holder.messageStatusView.setVisibility(View.INVISIBLE);
						holder.messageProgressBar.setVisibility(View.INVISIBLE);
						holder.messageNoticeTextView.setVisibility(View.GONE);
					}else {
						switch (message.getStatus()) {
							case SENDING:
								holder.messageProgressBar.setVisibility(View.VISIBLE);
								holder.messageStatusView.setVisibility(View.INVISIBLE);
								holder.messageStatusTextView.setVisibility(View.INVISIBLE);
								holder.messageNoticeTextView.setVisibility(View.GONE);
								break;
							case SENDED:
								holder.messageProgressBar.setVisibility(View.INVISIBLE);
								holder.messageStatusView.setVisibility(View.INVISIBLE);
								holder.messageStatusTextView.setVisibility(View.INVISIBLE);
								holder.messageNoticeTextView.setVisibility(View.GONE);
								break;
							case FAILED:
								holder.messageProgressBar.setVisibility(View.INVISIBLE);
								holder.messageStatusView.setVisibility(View.VISIBLE);
								holder.messageStatusTextView.setVisibility(View.INVISIBLE);
								holder.messageNoticeTextView.setVisibility(View.GONE);
								holder.messageStatusView.setImageResource(R.drawable.ic_message_status_failed);
								break;
							case DELIVERED:
								holder.messageStatusView.setVisibility(View.INVISIBLE);
								holder.messageProgressBar.setVisibility(View.INVISIBLE);
								holder.messageNoticeTextView.setVisibility(View.GONE);
								// The delivered text appears only when delivery receipts are
								// required and the chat is single; otherwise the text stays
								// hidden.
								if (isDeliveredRequired && message.getChatType() == JXMessage.ChatType.SINGLE_CHAT) {
									holder.messageStatusTextView.setText(context.getString(R.string.message_status_delivered));
									holder.messageStatusTextView.setVisibility(View.VISIBLE);
								}else {
									holder.messageStatusTextView.setVisibility(View.INVISIBLE);
								}
								break;
							// A rejected message gets the not-acceptable icon, and is the only
							// case that shows the notice text.
							case REJECTED:
								holder.messageProgressBar.setVisibility(View.INVISIBLE);
        		        	    holder.messageStatusView.setVisibility(View.VISIBLE);
                                holder.messageStatusTextView.setVisibility(View.INVISIBLE);
                                holder.messageStatusView.setImageResource(R.drawable.ic_message_not_acceptable);
                                holder.messageNoticeTextView.setVisibility(View.VISIBLE);
                                break;
							default:
								holder.messageStatusView.setVisibility(View.INVISIBLE);
								holder.messageProgressBar.setVisibility(View.INVISIBLE);
								holder.messageStatusTextView.setVisibility(View.INVISIBLE);
								holder.messageNoticeTextView.setVisibility(View.GONE);
								break;
						}
					}



				}else {
					switch (message.getStatus()) {
						case SENDING:
							holder.messageProgressBar.setVisibility(View.VISIBLE);
							holder.messageStatusView.setVisibility(View.INVISIBLE);
							holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							holder.messageNoticeTextView.setVisibility(View.GONE);
							break;
						case SENDED:
							holder.messageProgressBar.setVisibility(View.INVISIBLE);
							holder.messageStatusView.setVisibility(View.INVISIBLE);
							holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							holder.messageNoticeTextView.setVisibility(View.GONE);
							break;
						case FAILED:
							holder.messageProgressBar.setVisibility(View.INVISIBLE);
							holder.messageStatusView.setVisibility(View.VISIBLE);
							holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							holder.messageStatusView.setImageResource(R.drawable.ic_message_status_failed);
							holder.messageNoticeTextView.setVisibility(View.GONE);
							break;
						case DELIVERED:
							holder.messageStatusView.setVisibility(View.INVISIBLE);
							holder.messageProgressBar.setVisibility(View.INVISIBLE);
							holder.messageNoticeTextView.setVisibility(View.GONE);
							if (isDeliveredRequired && message.getChatType() == JXMessage.ChatType.SINGLE_CHAT) {
								holder.messageStatusTextView.setText(context.getString(R.string.message_status_delivered));
								holder.messageStatusTextView.setVisibility(View.VISIBLE);
							}else {
								holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							}
							break;
						case REJECTED:
							holder.messageProgressBar.setVisibility(View.INVISIBLE);
							holder.messageStatusView.setVisibility(View.VISIBLE);
							holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							holder.messageStatusView.setImageResource(R.drawable.ic_message_not_acceptable);
							holder.messageNoticeTextView.setVisibility(View.VISIBLE);
							break;
						default:
							holder.messageStatusView.setVisibility(View.INVISIBLE);
							holder.messageProgressBar.setVisibility(View.INVISIBLE);
							holder.messageStatusTextView.setVisibility(View.INVISIBLE);
							holder.messageNoticeTextView.setVisibility(View.GONE);
							break;
					}
				}

			}
		}

		// A time header shows on the first row, and on any row whose date is not close enough to
		// the previous message's date by CommonUtils.isCloseEnough. Otherwise it is hidden, so a
		// burst of messages shares one header.
		if (holder.timeTextView != null) {
			if (position == 0) {
				holder.timeTextView.setVisibility(View.VISIBLE);
                String date = CommonUtils.readableTimeDifferenceFull(context, message.getDate());
				holder.timeTextView.setText(date);
			} else {
				JXMessage prevMessage = (JXMessage) getItem(position - 1);
				if (prevMessage != null && CommonUtils.isCloseEnough(message.getDate(), prevMessage.getDate())) {
					holder.timeTextView.setVisibility(View.GONE);
				} else {
					holder.timeTextView.setVisibility(View.VISIBLE);
					String date = CommonUtils.readableTimeDifferenceFull(context, message.getDate());
					holder.timeTextView.setText(date);
				}
			}
		}

		// Burn messages ignore their content kind and always go to the burn handler, matching the
		// layout chosen for them.
		if (message.isBurnAfterRead()) {
			handlerBurnMessage(message, holder, position);
		} else {
			switch (type) {
                case TEXT:
                    handlerTextMessage((TextMessage) message, holder, position);
                    break;
                case IMAGE:
                    handlerImageMessage((ImageMessage) message, position, holder);
                    break;
                case VIDEO:
                    handlerVideoMessage(holder, position, message);
                    break;
                case VOICE:
                    handlerVoiceMessage(holder, message, position);
                    break;
                case NOTIFICATION:
                    // Notification text is set here because the notification handler only wires
                    // listeners.
                    TextMessage txtMsg = (TextMessage) message;
                    if (txtMsg.getContent() != null) holder.contentView.setText(txtMsg.getContent());
                    handlerNotifyMessage(message, holder, position);
                    break;
                case VOICE_CALL:
                case VIDEO_CALL:
                    // The call handler writes into contentView, which for call rows is the same
                    // tv_message view bound as callLayout.
                    handlerCallMessage(message, holder.callImageView, holder.contentView, holder, position);
                    break;
                case LOCATION:
                    handlerLocationMessage((LocationMessage) message, holder, position);
                    break;
                case VCARD:
                    handlerVCardMessage(message, holder, position);
                default:
                    break;
            }
		}

        // Runs last, so the box reflects the selection map after every handler has run. In
        // multi-choice mode the map must hold an entry for this message id, because unboxing a
        // missing value throws.
        if (holder.selectBox != null) {
            if (multiChoseState) {
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.selectBox.setChecked(getIsSelected().get(message.getMessageId()));
            } else
                holder.selectBox.setVisibility(View.GONE);
        }

		return convertView;
	}

    /**
     * Must be greater than every id from getItemViewType; the ids run from 0 to 16, so the count
     * is 17.
     */
    @Override
	public int getViewTypeCount() {
		return 17;
	}

    /**
     * Builds blank padding that grows with the clip: seven spaces plus three per second. For
     * example, 3 seconds gives 7 + 9 = 16 spaces, and zero or a negative length gives only the
     * seven.
     */
    public String getVoicLength(int length) {
        StringBuilder voiceLength = new StringBuilder();
        voiceLength.append("       ");
        for (int i = 0; i < length; i++) {
            voiceLength.append("   ");
        }
        return voiceLength.toString();
    }
	
    /**
     * Fills a contact-card bubble, setting both name lines from the card's name. In normal mode a
     * tap opens UserInfoActivity in card mode (ISVCARD) with that name and the card's local file
     * path, and a long press opens the shared dialog. The cast fails at runtime unless the message
     * is a VcardMessage.
     */
    public void handlerVCardMessage(final JXMessage message, final ChatViewHolder holder, int position) {
        final VcardMessage vcardMessage = (VcardMessage) message;
        holder.VCardUsername.setText(vcardMessage.getName());
        holder.VCardNickname.setText(vcardMessage.getName());
        final String localPath = vcardMessage.getLocalUrl();

        if (!multiChoseState) {
            holder.VCardBg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity((new Intent(context, UserInfoActivity.class))
									.putExtra("extra_user_name", vcardMessage.getName())
									.putExtra("ISVCARD",true)
									.putExtra("VCARD_FILE_PATH",localPath));
                }
            });

            holder.VCardBg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showClickDialog(message.getMessageId());
                    return true;
                }
            });
        } else {
            holder.VCardBg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (holder.selectBox != null) {
                        holder.selectBox.toggle();
                        getIsSelected().put(message.getMessageId(), holder.selectBox.isChecked());
                    }
                }
            });
            holder.messageStatusView.setOnClickListener(null);
            holder.VCardBg.setFocusable(false);
            holder.VCardBg.setOnLongClickListener(null);
        }
    }
	
	
	
	public boolean isMultiChoseState() {
		return multiChoseState;
	}

	public void moveToLastOne(int lastPosition) {
		
	}

	/**
	 * Adds selection entries for newly listed messages before notifyDataSetChanged, so rows
	 * redrawn in multi-choice mode always find an entry.
	 */
	public void refreshList() {
		if (multiChoseState) {
			refreshMultiChose();
		}
		notifyDataSetChanged();
	}

	/**
	 * Sizes the ImageView to the picture, keeping its aspect ratio while clamping the image's
	 * longer dimension. Landscape or square images get a width between a third and a half of the
	 * screen width. Portrait images get a height between a quarter and a half of the screen
	 * height. Sizes already inside those ranges are kept, and an empty path makes the view wrap
	 * its content. The cast requires the view's parent to be a RelativeLayout.
	 */
	public void scalleLayout(ImageView imgView, String localPath) {
		RelativeLayout.LayoutParams lp = (LayoutParams) imgView.getLayoutParams();
		if (!TextUtils.isEmpty(localPath)) {
			
			int[] sizes = getImageSize(localPath);
			int width = sizes[0];
			int height = sizes[1];
			
			// On a screen 1080 pixels wide, a 2000x1000 image becomes 540x270 (540*1000/2000), and
			// a 300x200 image is raised to 360x240 (360*200/300). Integer division truncates any
			// remainder.
			if (width >= height) {
				if (width >= screenWidth / 2) {
					width = screenWidth / 2;
					height = width * height / sizes[0];
				} else if (width <= screenWidth / 3) {
					width = screenWidth / 3;
					height = width * height / sizes[0];
				}
			} else {
				
				// On a screen 1920 pixels tall, a 600x1200 image becomes 480x960, and a 300x400
				// image is raised to 360x480 (height 480, width 300*480/400).
				if (height >= screenHeight / 2) {
					height = screenHeight / 2;
					width = width * height / sizes[1];
				} else if (height <= screenHeight / 4) {
					height = screenHeight / 4;
					width = width * height / sizes[1];
				}
			}
			
			lp.height = height;
			lp.width = width;
		} else {
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.width = LayoutParams.WRAP_CONTENT;
		}

		imgView.setLayoutParams(lp); 
	}

	public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
	}

	/**
	 * Only sets the flag. The list does not redraw, and the selection map is not prepared, until
	 * refreshList is called.
	 */
	public void setMultiChoseState(boolean multiChoseState) {
		this.multiChoseState = multiChoseState;
	}
	
	/**
	 * Drops the static map for all instances; getIsSelected then returns null until a new
	 * ChatAdapter is constructed.
	 */
	public void setSelectNull() {
		isSelected = null;
	}

	/**
	 * Long-press menu shared by the non-text rows. Position 0 deletes the message from the
	 * conversation and redraws, and position 1 enters multi-choice mode, so the order of
	 * R.array.other_message_operation_item must match. A touch outside the dialog dismisses it.
	 */
	public void showClickDialog(final String messageID) {
		AlertDialog dialog = new AlertDialog.Builder(context).setItems(
				R.array.other_message_operation_item,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							conversation.removeMessage(messageID);
							refreshList();
							break;
						case 1:
							enterMultiChosemodel();
							break;

						default:
							break;
						}
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Offers a single resend choice. Position 0 hands the message back to the hosting
	 * ChatActivity; under any other kind of context the choice does nothing.
	 */
	public void showReSendDialog(final JXMessage jxMessage) {

		AlertDialog dialog = new AlertDialog.Builder(context).setItems(
				R.array.resend, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							if (context instanceof ChatActivity) {
								((ChatActivity) context).reSendMessage(jxMessage);
							}
							break;
						default:
							break;
						}
					}

				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
