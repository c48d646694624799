/*
 * Turns up to three comment lists (friend, hot, recent) into ListView rows, laid out according to
 * the CommentMode given at construction. Each flat row position maps to a section header, a
 * comment or a "more" footer through header rows that updatePositions caches and
 * notifyDataSetChanged clears, so list or has-more changes only reshape rows after that call.
 * getView picks a builder per row type, binds comment data, applies day or night colors and starts
 * impression recording for comment rows. Digg taps update the comment locally, refresh the row in
 * place and start a CommentActionThread when a network is available. The lifecycle methods pause,
 * resume and release the avatar loader and impression tracking.
 */
package com.ss.android.sdk.article.base.app.comment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.app.LifecycleMonitor;
import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ClipboardUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.AvatarLoader;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.article.base.app.impression.Impression;
import com.ss.android.sdk.article.base.app.impression.ImpressionAdapter;
import com.ss.android.sdk.article.base.app.impression.ImpressionListener;
import com.ss.android.sdk.article.base.app.impression.ImpressionManager;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.ui.ActionAnimView;

import java.util.ArrayList;
import java.util.List;

/**
 * The common comment list adapter.
 */
public class CommentAdapter extends ImpressionAdapter implements LifecycleMonitor {

    /*
     * 评论的模式一共有三种:
     * NORMAL: 普通的模式, 只有最新评论
     * DUAL_SECTION: 分热点评论和最新评论, 每一段有一个header
     * TRIPLE_SECTION: 评论分为三段: 好友评论, 热点评论和最新评论;
     *               好友和热点有更多时会有`更多好友评论`和`更多热点评论`,
     *               每一段有一个header(section_view).
     */
    final CommentMode mode;
    /**
     * Rounding flag that only reaches the AvatarLoader the constructor builds itself when no
     * loader is passed in.
     */
    final boolean roundAvatar;

    /**
     * Image data holder created per adapter and handed to the self-built AvatarLoader.
     */
    final ImageDataHolder localStore;
    /**
     * True only when the constructor built imageLoader itself; release, onStop and onResume stop,
     * pause or resume the loader only in that case, leaving a passed-in loader to whoever supplied
     * it.
     */
    final boolean ownsImageLoader;
    final AvatarLoader imageLoader;
    /**
     * Created here and handed to the self-built AvatarLoader; release cancels it.
     */
    final CancelSignal cancelSignal;

    /**
     * Day-mode colors resolved once in the constructor; on every comment bind applyTheme picks
     * these or the night set below, based on the holder's night flag.
     */
    final int nicknameColor;
    final int timeColor;
    final ColorStateList diggTextColor;
    final int animIncreaseTextColor;
    final int contentColor;

    /**
     * The context itself when it implements CommentEventListener, else null; showHint falls back
     * to a toast when null.
     */
    CommentEventListener host;

    final int nicknameColorNight;
    final int timeColorNight;
    final ColorStateList diggTextColorNight;
    final int animIncreaseTextColorNight;
    final int contentColorNight;

    /**
     * Formats comment times; getView feeds it createTime multiplied by 1000, so createTime is held
     * in seconds and the formatter receives milliseconds.
     */
    RelativeTimeFormatter helper;
    protected Context context;
    protected SdkAppData settings;

    LayoutInflater inflater;
    /**
     * Set on comment avatars in night mode and cleared by day in applyTheme.
     */
    protected final ColorFilter nightColorFilter;
    /**
     * May be null, in which case taps on the pop icon, and on the content text when wired to it,
     * do nothing.
     */
    protected final PopupClickListener popupListener;

    // used to get the impression recorder
    protected String source;

    protected boolean selectable;

    // item the comments belong to; sent with digg/bury actions
    SpipeItem spipeItem;
    /**
     * Format filled with a comment's diggCount in getView and again after a successful digg in
     * handleDigg.
     */
    protected final String diggFormat;
    /**
     * DUAL_SECTION header formats: topSectionFormat labels the hot header with the hot count,
     * sectionFormat labels the recent header with the larger of totalCount and the loaded recent
     * count.
     */
    final String sectionFormat;
    final String topSectionFormat;
    /**
     * Header text colors, applied only when the night mode differs from the one the header holder
     * last recorded.
     */
    final int sectionColor;
    final int sectionColorNight;

    /**
     * Read from a bool resource; in DUAL_SECTION it decides whether the last hot comment row, the
     * one just above the recent header, keeps its divider.
     */
    final boolean showLastHotCellDivider;

    /**
     * Holder for DUAL_SECTION header rows; night remembers the mode last applied so colors are set
     * only on a change.
     */
    protected static class SectionHeaderHolder {
        public View container;
        public boolean night = false;
        public TextView sectionText;
    }

    /**
     * Holder for TRIPLE_SECTION header rows, built by getSectionView.
     */
    public static class SectionHolder {
        public boolean night = false;
        public TextView sectionText;
        public ImageView avatar;
    }

    /**
     * Holder for TRIPLE_SECTION "more" footer rows; as an inner class its listener reaches the
     * adapter's maybeLoadMore.
     */
    public class FooterHolder {
        public View container;
        public View divider;
        public boolean night = false;
        public TextView text;
        /**
         * Rewritten on every bind; the click listener reads it at click time, so a recycled footer
         * reports the row it now shows.
         */
        public int position = -1;
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maybeLoadMore(container, position);
            }
        };

        protected FooterHolder() {
        }
    }

    /**
     * Holder for a comment row; extending Impression lets the row itself be recorded as an
     * impression. Its listeners are created once per holder and read comment and position when
     * clicked, so they act on whatever the holder was last bound to.
     */
    public class CommentHolder extends Impression {
        public boolean night = false;
        public View container;
        public View userContainer;
        public View markV;
        public View diggLayout;
        public TextView nickname;
        public TextView timeText;
        public TextView contentText;
        public TextView extraText;
        public TextView tertiaryText;
        public TextView secondaryText;
        public TextView diggCount;
        public ActionAnimView diggAnim;
        public ImageView avatar;
        public View divider;
        public ImageView popIcon;
        /**
         * Rebound in each getView; handleDigg and refreshItemView compare it by reference to know
         * whether this row still shows a given comment.
         */
        public CommentItem comment;
        public int position;

        /**
         * Avatar taps pass true so onUserClick logs click_avatar; the nickname and user container
         * use nameClickListener, which passes false.
         */
        public final View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClick(CommentHolder.this, true);
            }
        };

        public final View.OnClickListener nameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClick(CommentHolder.this, false);
            }
        };

        /**
         * Logs the tap with the item's group id (0 when no SpipeItem is set) and the comment id (0
         * when unbound), then hands off to handleDigg, which ignores a null comment.
         */
        public final View.OnClickListener diggClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long pgid = 0;
                SpipeItem temp = spipeItem;
                if (null != temp) {
                    pgid = temp.mGroupId;
                }

                long commentId = null != comment ? comment.id : 0;
                EventLogger.onEvent(context, "comment", "digg_button", pgid, commentId);

                handleDigg(CommentHolder.this.comment, CommentHolder.this);
            }
        };

        /**
         * Forwards the bound comment, the icon view and the row position; also attached to the
         * content text when the content-click bool resource is true.
         */
        public final View.OnClickListener popClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupListener != null) {
                    popupListener.onPopupClick(CommentHolder.this.comment,
                            CommentHolder.this.popIcon, CommentHolder.this.position);
                }
            }
        };

        protected CommentHolder() {
        }
    }

    /**
     * Defaults to round avatars and no popup listener.
     */
    public CommentAdapter(final Context context, final AvatarLoader imageLoader,
            final CommentMode mode) {
        this(context, imageLoader, mode, true);
    }

    public CommentAdapter(final Context context, final AvatarLoader imageLoader,
            final CommentMode mode, final boolean roundAvatar) {
        this(context, imageLoader, mode, roundAvatar, null);
    }

    /**
     * Resolves colors, format strings and the divider flag once here rather than per bind; a null
     * imageLoader makes the adapter build and own one.
     */
    public CommentAdapter(final Context context, final AvatarLoader imageLoader,
            final CommentMode mode, final boolean roundAvatar, final PopupClickListener listener) {
        this.mode = mode;
        this.roundAvatar = roundAvatar;
        this.context = context;
        // A context that implements CommentEventListener becomes the host that shows digg and bury
        // hints as popups.
        if (this.context instanceof CommentEventListener) {
            this.host = (CommentEventListener) this.context;
        } else {
            this.host = null;
        }
        this.settings = SdkAppData.getInstance();
        this.inflater = LayoutInflater.from(context);
        nightColorFilter = SdkAppData.getNightColorFilter();
        popupListener = listener;

        helper = new RelativeTimeFormatter(context);

        localStore = new ImageDataHolder(context);
        final Resources r = context.getResources();
        // Avatar size is read up front but only passed to the loader built below.
        final int avatarSize =
                r.getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "ss_new_avatar_size"));
        cancelSignal = new CancelSignal();

        // An injected loader is used as is and not owned; otherwise one is built with this
        // adapter's cancel signal, local store, size, radius and rounding flag.
        if (imageLoader != null) {
            this.imageLoader = imageLoader;
            ownsImageLoader = false;
        } else {
            ownsImageLoader = true;
            final int defaultResId = getAvatarResId();
            final int avatarRadius =
                    r.getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "ss_new_avatar_radius"));
            this.imageLoader =
                    new AvatarLoader(defaultResId, cancelSignal, localStore, avatarSize, false,
                            avatarRadius, roundAvatar);
        }

        nicknameColor = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_nickname"));
        timeColor = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_time"));
        diggTextColor = r.getColorStateList(ResourceUtils.getInstance().getResourceId("color", "ss_comment_digg_text"));
        animIncreaseTextColor = r.getColor(ResourceUtils.getInstance().getResourceId("color", "anim_increase_text"));
        contentColor = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_content"));

        nicknameColorNight =
                r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_nickname_night"));
        timeColorNight = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_time_night"));
        diggTextColorNight =
                r.getColorStateList(ResourceUtils.getInstance().getResourceId("color", "ss_comment_digg_text_night"));
        animIncreaseTextColorNight =
                r.getColor(ResourceUtils.getInstance().getResourceId("color", "anim_increase_text_night"));
        contentColorNight =
                r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_content_night"));
        diggFormat = r.getString(ResourceUtils.getInstance().getResourceId("string", "ss_comment_digg_fmt"));
        sectionFormat = r.getString(ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_fmt"));
        topSectionFormat = r.getString(ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_top_fmt"));
        sectionColor = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_section"));
        sectionColorNight = r.getColor(ResourceUtils.getInstance().getResourceId("color", "ss_comment_section_night"));

        showLastHotCellDivider = r.getBoolean(ResourceUtils.getInstance().getResourceId("bool", "comment_adapter2_show_last_hot_cell_divider"));
    }

    /**
     * Keys the impression recorder in getListener; set it before the first getListener call
     * because the recorder is cached, and release reports impressions only when it is non-empty.
     */
    public void setSource(final String source) {
        this.source = source;
    }

    /**
     * Item whose group id goes into digg-tap events and which each CommentActionThread receives
     * with a digg or bury.
     */
    public void setSpipeItem(final SpipeItem item) {
        this.spipeItem = item;
    }

    /**
     * Forwards to the loader whether or not this adapter owns it.
     */
    public void setAvatarLoadEnabled(final boolean enabled) {
        if (imageLoader != null) {
            imageLoader.setAllowDownload(enabled);
        }
    }

    /**
     * A null list is replaced by a new empty one, so these setters never leave a list field null;
     * a non-null list is stored by reference, so later changes by the caller show up here. In
     * TRIPLE_SECTION call notifyDataSetChanged afterwards so cached header rows are recomputed.
     */
    public void setRecentComments(final List<CommentItem> data) {
        if (data == null) {
            this.recentComments = new ArrayList<CommentItem>();
        } else {
            this.recentComments = data;
        }
    }

    /**
     * Used only by the DUAL_SECTION recent header, which shows the loaded recent count instead
     * when that is larger.
     */
    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
    }

    public void setHotComments(final List<CommentItem> data) {
        if (data == null) {
            this.hotComments = new ArrayList<CommentItem>();
        } else {
            this.hotComments = data;
        }
    }

    public void setFriendComments(final List<CommentItem> data) {
        if (data == null) {
            friendComments = new ArrayList<CommentItem>();
        } else {
            friendComments = data;
        }
    }

    /**
     * True only when all three lists are empty, whatever the mode.
     */
    public boolean hasNoComments() {
        return recentComments.isEmpty() && friendComments.isEmpty() && hotComments.isEmpty();
    }

    /*
     * FRIEND, HOT, RECENT
     */
    boolean friendLoading = false;
    /**
     * Loading and paging state of the friend and hot sections, read by TRIPLE_SECTION counting and
     * footer binding. An error of 12 selects the no-network text, any other positive value the
     * unknown-error text, and 0 none; the footer bind resets an error to 0 once shown.
     */
    boolean hotLoading = false;
    boolean friendHasMore = false;
    boolean hotHasMore = false;
    int friendError = 0;
    int hotError = 0;

    /**
     * Start empty so counting works before any data arrives.
     */
    protected List<CommentItem> recentComments = new ArrayList<CommentItem>();
    protected List<CommentItem> friendComments = new ArrayList<CommentItem>();
    protected List<CommentItem> hotComments = new ArrayList<CommentItem>();

    int totalCount;

    /**
     * Told which section's footer was tapped; without it footer taps do nothing.
     */
    protected SectionMoreListener sectionMoreListener;

    public void setSectionMoreListener(final SectionMoreListener listener) {
        sectionMoreListener = listener;
    }

    protected boolean pendingRefresh = false;

    /**
     * Takes the three lists and the has-more flags straight from the CommentData sections;
     * sectionLoading index 0 is the friend section and index 1 the hot section. Errors are
     * cleared, but cached header rows are not, so call notifyDataSetChanged afterwards.
     */
    public void bindData(final CommentData data) {
        final CommentData ccd = (data == null) ? new CommentData(0L) : data;
        friendComments = ccd.friendSection.articles;
        hotComments = ccd.hotSection.articles;
        recentComments = ccd.recentSection.articles;

        friendHasMore = ccd.friendSection.hasMore;
        friendLoading = ccd.sectionLoading[0];
        hotHasMore = ccd.hotSection.hasMore;
        hotLoading = ccd.sectionLoading[1];
        friendError = 0;
        hotError = 0;
    }

    /**
     * An error is stored as 0 while its section is loading, so the footer shows the loading text
     * instead of a stale error; for example friendLoading true with friendError 12 stores 0.
     */
    public void setLoadingState(final boolean friendHasMore, final boolean friendLoading,
            final int friendError, final boolean hotHasMore, final boolean hotLoading,
            final int hotError) {
        this.friendHasMore = friendHasMore;
        this.friendLoading = friendLoading;
        this.hotHasMore = hotHasMore;
        this.hotLoading = hotLoading;
        this.friendError = friendLoading ? 0 : friendError;
        this.hotError = hotLoading ? 0 : hotError;
    }

    /**
     * Each non-empty section adds its comments plus one header; in TRIPLE_SECTION friend and hot
     * also add a footer row when they have more. Example: 2 friend with more, 3 hot with more and
     * 4 recent give 4 + 5 + 5 = 14 rows. DUAL_SECTION with 3 hot and 5 recent gives 4 + 6 = 10.
     * NORMAL has no headers, so it is the recent count.
     */
    @Override
    public int getCount() {
        if (this.mode == CommentMode.TRIPLE_SECTION) {
            int cnt = 0;
            if (!friendComments.isEmpty()) {
                cnt += friendComments.size() + 1;
                if (friendHasMore) {
                    cnt++;
                }
            }
            if (!hotComments.isEmpty()) {
                cnt += hotComments.size() + 1;
                if (hotHasMore) {
                    cnt++;
                }
            }
            if (!recentComments.isEmpty()) {
                cnt += recentComments.size() + 1;
            }

            return cnt;
        } else {
            if (this.mode == CommentMode.DUAL_SECTION) {
                int cnt = 0;
                if (!hotComments.isEmpty()) {
                    cnt += hotComments.size() + 1;
                }
                if (!recentComments.isEmpty()) {
                    cnt += recentComments.size() + 1;
                }

                return cnt;

            } else {
                return recentComments.size();
            }
        }
    }

    /**
     * Type 0 is a comment row, 1 a header and 2 a footer; the count covers only the types the mode
     * produces, and getItemViewType must stay within it.
     */
    @Override
    public int getViewTypeCount() {
        if (mode == CommentMode.TRIPLE_SECTION) {
            return 3;
        } else {
            if (mode == CommentMode.DUAL_SECTION) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    // position of every header
    int hotHeaderPosition = 0;
    /**
     * Rows of the hot and recent headers in TRIPLE_SECTION, filled by updatePositions; they stay 0
     * in the other modes.
     */
    int recentHeaderPosition = 0;
    /**
     * Caches the header rows; only notifyDataSetChanged clears it.
     */
    boolean positionsComputed = false;

    /**
     * Runs in TRIPLE_SECTION only, and computes at most once per notifyDataSetChanged. The hot
     * header follows the friend comments, their header and any friend footer; the recent header
     * follows the hot block the same way. Example: 2 friend with more put the hot header at 2 + 1
     * + 1 = 4; 3 hot with more then put the recent header at 4 + 3 + 1 + 1 = 9. An empty section
     * takes no rows, so with no friends the hot header is row 0, and with no hot comments the
     * recent header equals the hot header.
     */
    protected void updatePositions() {
        if (!positionsComputed) {
            if (mode == CommentMode.TRIPLE_SECTION) {
                hotHeaderPosition = friendComments.isEmpty() ? 0 : friendComments.size() + 1;
                if (hotHeaderPosition > 0 && friendHasMore) {
                    hotHeaderPosition += 1;
                }

                recentHeaderPosition =
                        hotComments.isEmpty() ? hotHeaderPosition : hotHeaderPosition
                                + hotComments.size() + 1;
                if (recentHeaderPosition > hotHeaderPosition && hotHasMore) {
                    recentHeaderPosition += 1;
                }

                positionsComputed = true;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * With headers at 4 and 9 (2 friend and 3 hot, both with more): rows 0, 4 and 9 are headers, 3
     * and 8 footers, and 1–2, 5–7 and 10 onward comments. Row 0 is a header even with no friend
     * comments, since the hot or recent header then sits there.
     */
    @Override
    public int getItemViewType(final int position) {
        if (mode == CommentMode.TRIPLE_SECTION) {
            this.updatePositions();
            if (position <= 0) {
                return 1;
            } else {
                if (position >= recentHeaderPosition) {
                    return (position == recentHeaderPosition) ? 1 : 0;
                } else {
                    if (position < hotHeaderPosition) {
                        return (position == hotHeaderPosition - 1 && friendHasMore) ? 2 : 0;
                    } else {
                        if (position == hotHeaderPosition) {
                            return 1;
                        } else {
                            return (position == recentHeaderPosition - 1 && hotHasMore) ? 2 : 0;
                        }
                    }
                }
            }
        } else {
            if (mode == CommentMode.DUAL_SECTION) {
                // cnt is the recent header row; with 3 hot comments it is row 4. Without hot
                // comments cnt is 0 and row 0 is the recent header.
                final int cnt = hotComments.isEmpty() ? 0 : hotComments.size() + 1;
                if (cnt > 0 && position >= cnt) {
                    return (position == cnt) ? 1 : 0;
                } else {
                    // defense
                    return (position == 0) ? 1 : 0;
                }
            } else {
                return 0;
            }
        }

    }

    /**
     * Only NORMAL has no header or footer rows, so only it reports every row enabled.
     */
    public boolean areAllItemsEnabled() {
        return mode == CommentMode.NORMAL;
    }

    public boolean isEnabled(final int position) {
        // in normal mode every row is enabled, otherwise only the comment rows
        if (this.mode == CommentMode.NORMAL) {
            return true;
        } else {
            updatePositions();
            // Headers and footers are not clickable as list items; the footer handles taps on its
            // own text view instead.
            return getItemViewType(position) == 0;
        }
    }

    /** Row of the first comment (after any section header), or 0 when no comment is held. */
    public int getFirstCommentPosition() {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            if (getComment(i) != null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps a row to its comment, giving null for the hot and recent headers, footers, negative
     * rows and rows past the end. TRIPLE example with headers at 4 and 9: row 6 gives hot index 6
     * - 5 = 1, row 11 gives recent index 11 - 10 = 1, and footer row 3 gives friend index 2, past
     * the 2 friend comments, so null.
     */
    public CommentItem getComment(final int pos) {

        if (pos < 0) {
            return null;
        }
        int position = pos;
        if (this.mode == CommentMode.TRIPLE_SECTION) {
            this.updatePositions();
            if (position == recentHeaderPosition) {
                // recent header
                return null;
            } else {
                if (position <= recentHeaderPosition) {
                    if (position < hotHeaderPosition) {
                        position -= 1;
                        return (position < friendComments.size()) ? friendComments.get(position)
                                : null;
                    } else {
                        // Also covers the hot header itself, which becomes -1 and so null.
                        position -= hotHeaderPosition + 1;
                        return (0 <= position && position < hotComments.size()) ? hotComments
                                .get(position) : null;
                    }
                } else {
                    // Rows past the recent header fall through to the shared recent lookup at the
                    // end.
                    position -= recentHeaderPosition + 1;
                }
            }
        } else {
            if (this.mode == CommentMode.DUAL_SECTION) {
                final int cnt = hotComments.isEmpty() ? 0 : hotComments.size() + 1;
                // Row 0 is the hot header, or the recent header when there are no hot comments;
                // row cnt is the recent header.
                if (position == 0 || position == cnt) {
                    return null;
                } else {
                    if (position < cnt) {
                        position -= 1;
                        return (position < hotComments.size()) ? hotComments.get(position) : null;
                    } else {
                        if (position >= cnt) {
                            // Skips the hot block and the recent header: with 3 hot, row 6 maps to
                            // recent index 1; with no hot comments cnt is 0 and row 3 maps to
                            // recent index 2.
                            position -= cnt + 1;
                        }
                    }
                }
            }
        }

        // NORMAL rows index recentComments directly.
        return (position >= recentComments.size()) ? null : recentComments.get(position);
    }

    @Override
    public Object getItem(final int position) {
        return getComment(position);
    }

    /**
     * Ids are row positions, so they shift whenever rows are inserted above.
     */
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Clears the cache first so header rows reflect the current lists and flags before the list
     * asks for counts and views.
     */
    @Override
    public void notifyDataSetChanged() {
        this.positionsComputed = false;
        this.updatePositions();
        super.notifyDataSetChanged();
    }

    /**
     * Headers and footers return from their own builders; everything else, and every row in NORMAL
     * mode, is built as a comment row below.
     */
    @Override
    public View getView(final int position, final View conv, final ViewGroup parent) {
        this.updatePositions();

        if (this.mode == CommentMode.TRIPLE_SECTION) {
            final int viewType = getItemViewType(position);
            if (viewType == 1) {
                return this.getSectionView(position, conv, parent);
            } else {
                if (viewType == 2) {
                    return this.getSectionFooterView(position, conv, parent);
                }
            }
        } else {
            if (this.mode == CommentMode.DUAL_SECTION) {
                final int viewType = getItemViewType(position);
                if (viewType == 1) {
                    return getSectionHeaderView(position, conv, parent);
                }

            }
        }

        View convertView = conv;
        CommentHolder holder = null;

        // A new row looks up its child views and attaches listeners once; the holder is stored as
        // the tag so recycled rows skip this.
        if (convertView == null) {
            convertView = inflater.inflate(this.getRowLayoutId(), parent, false);
            holder = new CommentHolder();
            holder.container = convertView;
            holder.divider = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider"));
            holder.avatar = (ImageView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_avatar"));
            holder.nickname = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_user"));
            holder.markV = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "mark_v"));
            holder.timeText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "comment_time"));
            holder.userContainer = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "user_container"));
            holder.diggLayout = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "digg_layout"));
            holder.diggCount = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "digg_count"));
            holder.contentText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_content"));
            // Long press on the content offers a single copy action that puts the text on the
            // clipboard.
            holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    AlertDialog.Builder builder = settings.createDialogBuilder(context);
                    builder.setTitle(ResourceUtils.getInstance().getResourceId("string", "comment_dlg_op_title"));
                    String[] items = new String[] {context.getString(ResourceUtils.getInstance().getResourceId("string", "comment_dlg_op_cppy"))};
                    builder.setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (view instanceof TextView) {
                                ClipboardUtils.copyText(context, "", ((TextView) view).getText());
                            }
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                    // False leaves the long press unconsumed, so other long-click handling on the
                    // view can still run.
                    return false;
                }

            });

            holder.diggAnim = (ActionAnimView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "digg_anim"));
            holder.popIcon = (ImageView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "popicon"));

            // The digg layout and pop icon are optional in the row layout, so their listeners are
            // attached only when present; avatar, nickname and user container are required.
            if (holder.diggLayout != null) {
                holder.diggLayout.setOnClickListener(holder.diggClickListener);
            }
            if (holder.popIcon != null) {
                holder.popIcon.setOnClickListener(holder.popClickListener);
            }

            holder.avatar.setOnClickListener(holder.userClickListener);
            holder.nickname.setOnClickListener(holder.nameClickListener);
            holder.userContainer.setOnClickListener(holder.nameClickListener);

            // Whether content taps also open the popup comes from a bool resource.
            if (context.getResources().getBoolean(ResourceUtils.getInstance().getResourceId("bool", "comment_adapter2_register_content_click_event"))) {
                holder.contentText.setOnClickListener(holder.popClickListener);
            }

            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

        // Holder fields are refreshed on every bind so the per-holder listeners act on the current
        // comment.
        final CommentItem ci = this.getComment(position);
        holder.comment = ci;
        holder.position = position;

        if (ci == null) {
            Logger.w("CommentAdapter", "exception item is null");
        }

        if (ci != null) {
            holder.nickname.setText(ci.userName);
        }

        if (ci.userVerified) {
            holder.markV.setVisibility(View.VISIBLE);
        } else {
            holder.markV.setVisibility(View.INVISIBLE);
        }
        // createTime is in seconds; multiplying by 1000 gives the milliseconds the formatter
        // takes.
        holder.timeText.setText(helper.formatTime(ci.createTime * 1000L));
        holder.diggCount.setText(String.format(diggFormat, ci.diggCount));
        // The preload-disabled setting decides whether the digg icon sits left or right of the
        // count; applyTheme repeats this choice with the themed drawable.
        if (settings.isPreloadDisabled()) {
            holder.diggCount.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getInstance().getResourceId("drawable", "ss_comment_digg"), 0, 0, 0);
        } else {
            holder.diggCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceUtils.getInstance().getResourceId("drawable", "ss_comment_digg"), 0);
        }
        // The count view is disabled once the user has dugg this comment, and re-enabled when
        // rebound to one not yet dugg.
        holder.diggCount.setEnabled(!ci.userDigg);
        holder.contentText.setText(ci.text);

        // Night state is re-read and applied on every bind, so comment rows follow theme switches
        // when rebound.
        holder.night = settings.isNightMode();
        applyTheme(holder);

        // DUAL_SECTION uses a "down" background for the last row and "middle" for the rest, and
        // hides the divider on the last row and, unless showLastHotCellDivider is true, on the
        // last hot comment. Example with 3 hot and 5 recent: cnt 4, total 10; row 3 is the last
        // hot comment, and row 9 gets the down background and no divider.
        if (this.mode == CommentMode.DUAL_SECTION) {
            final int cnt = hotComments.isEmpty() ? 0 : hotComments.size() + 1;
            final int total = getCount();
            boolean night = holder.night;
            boolean bDown = false;
            boolean bDivider = false;
            bDown = (position + 1 == total);
            bDivider = !bDown && (position + 1 != cnt || showLastHotCellDivider);
            int drawableId = 0;
            if (bDown) {
                drawableId = (night) ? ResourceUtils.getInstance().getResourceId("drawable", "down_commentlistbg_comment_night")
                        : ResourceUtils.getInstance().getResourceId("drawable", "down_commentlistbg_comment");
            } else {
                drawableId = (night) ? ResourceUtils.getInstance().getResourceId("drawable", "middle_commentlistbg_comment_night")
                        : ResourceUtils.getInstance().getResourceId("drawable", "middle_commentlistbg_comment");
            }
            ToastUtils.setViewBackground(holder.container, drawableId);
            if (holder.divider != null) {
                holder.divider.setVisibility(bDivider ? View.VISIBLE : View.GONE);
            }

        }

        final String avatar = ci.avatarUrl;
        if (imageLoader != null) {
            imageLoader.loadImage(holder.avatar, avatar);
        }

        // identify the impression by the comment id
        holder.setIdentity(20, String.valueOf(ci.id));
        // Records an impression only when shouldRecord allows this row.
        if (shouldRecord(position, holder)) {
            resumeImpression(holder);
        }
        // Subclass hook, called last so it can override anything bound above.
        onCommentBound(position, convertView, holder);
        return convertView;
    }

    /**
     * Empty here; subclasses override to add per-row binding after a comment row is filled.
     */
    protected void onCommentBound(final int position, final View convertView,
            final CommentHolder holder) {

    }

    /**
     * Empty hook run after a DUAL_SECTION header is bound.
     */
    protected void onSectionHeaderBound(final int position, final View convertView,
            final SectionHeaderHolder holder) {

    }

    /**
     * Empty hook run after a TRIPLE_SECTION header is bound.
     */
    protected void onSectionBound(final int position, final View convertView,
            final SectionHolder holder) {

    }

    /**
     * Builds a TRIPLE_SECTION header. A recycled view is reused only if its tag is a
     * SectionHolder; anything else is replaced by a fresh inflation.
     */
    protected View getSectionView(final int position, final View conv,
            final ViewGroup parent) {
        View convertView = conv;

        SectionHolder holder = null;
        if (convertView != null) {
            final Object tag = convertView.getTag();
            holder = (tag instanceof SectionHolder) ? (SectionHolder) tag : null;
            convertView = (holder != null) ? convertView : null;
        }

        if (convertView == null) {
            convertView = inflater.inflate(this.getTripleSectionLayoutId(), parent, false);
            holder = new SectionHolder();
            holder.sectionText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "section_text"));
            holder.avatar = (ImageView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "ss_avatar"));
            convertView.setTag(holder);
        }

        // The label defaults to recent; row hotHeaderPosition with hot comments is the hot header,
        // and row 0 with friend comments the friend header. With no friend comments the hot header
        // is row 0, so the hot check runs first.
        int resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_recent");
        if (position == hotHeaderPosition && !hotComments.isEmpty()) {
            resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_hot");
        } else {
            if (position == 0 && !friendComments.isEmpty()) {
                resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_friend");
            }
        }
        holder.sectionText.setText(resId);

        // The theme hook runs only on a change; holders start with night false, so a fresh header
        // in day mode gets no call.
        final boolean night = settings.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            onSectionThemeChanged(holder);
        }
        onSectionBound(position, convertView, holder);
        return convertView;
    }

    /**
     * Builds a DUAL_SECTION header, casting the recycled view's tag directly to
     * SectionHeaderHolder.
     */
    protected View getSectionHeaderView(final int position, final View conv,
            final ViewGroup parent) {
        SectionHeaderHolder holder = null;
        View convertView = conv;

        if (convertView == null) {
            convertView = inflater.inflate(this.getSectionLayoutId(), parent, false);
            holder = new SectionHeaderHolder();
            holder.container = convertView;
            holder.sectionText = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "section_text"));
            convertView.setTag(holder);
        } else {
            holder = (SectionHeaderHolder) convertView.getTag();
        }

        // The hot header at row 0 shows the hot count; the recent header shows totalCount raised
        // to the loaded recent count, e.g. totalCount 2 with 5 recent loaded shows 5.
        int count = 0;
        String fmt = sectionFormat;
        if (!hotComments.isEmpty() && position == 0) { // hot
            fmt = topSectionFormat;
            count = hotComments.size();
        } else {
            fmt = sectionFormat;
            count = totalCount;
            if (count < recentComments.size()) {
                count = recentComments.size();
            }
        }
        holder.sectionText.setText(String.format(fmt, count));

        // Text color changes only when the mode differs from the holder's; a fresh holder starts
        // at day and keeps its layout's color in day mode.
        final boolean night = settings.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            holder.sectionText.setTextColor((night) ? sectionColorNight : sectionColor);
        }

        // Row 0 gets the top bar and the first text background, later headers the middle ones;
        // with no hot comments the text background is the second style even at row 0.
        int bgResId = 0;
        int secResId = 0;
        if (position == 0) {
            bgResId = (night) ? ResourceUtils.getInstance().getResourceId("drawable", "up_topbar_comment_night")
                    : ResourceUtils.getInstance().getResourceId("drawable", "up_topbar_comment");
            secResId = ResourceUtils.getInstance().getResourceId("drawable", "bg_comment_section_text1");

        } else {
            bgResId = (night) ? ResourceUtils.getInstance().getResourceId("drawable", "middle_topbar_comment_night")
                    : ResourceUtils.getInstance().getResourceId("drawable", "middle_topbar_comment");
            secResId = ResourceUtils.getInstance().getResourceId("drawable", "bg_comment_section_text2");

        }
        if (hotComments.size() == 0) {
            secResId = ResourceUtils.getInstance().getResourceId("drawable", "bg_comment_section_text2");
        }

        ToastUtils.setViewBackground(holder.container, bgResId);
        ToastUtils.setViewBackground(holder.sectionText, secResId);
        onSectionHeaderBound(position, convertView, holder);
        return convertView;
    }

    /**
     * Builds a TRIPLE_SECTION footer that offers loading more of the friend or hot section,
     * reusing a recycled view only when its tag is a FooterHolder.
     */
    protected View getSectionFooterView(final int position, final View conv,
            final ViewGroup parent) {
        FooterHolder holder = null;
        View convertView = conv;

        if (convertView != null) {
            final Object tag = convertView.getTag();
            holder = (tag instanceof FooterHolder) ? (FooterHolder) tag : null;
            convertView = (holder != null) ? convertView : null;
        }

        if (convertView == null) {
            convertView = inflater.inflate(getFooterLayoutId(), parent, false);
            holder = new FooterHolder();
            holder.container = convertView;
            holder.text = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "text"));
            holder.text.setOnClickListener(holder.clickListener);
            holder.divider = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider"));
            convertView.setTag(holder);
        }

        // The row just above the hot header is the friend footer; the row just above the recent
        // header is the hot footer.
        if (position == hotHeaderPosition - 1) {
            // Debug builds fail fast when a footer is bound for a section without more; other
            // builds continue.
            if (Logger.debug() && !friendHasMore) {
                throw new IllegalStateException(
                        "getSectionFooter while friend section has_more is false " + position);
            }
            int resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_more_friend");
            // Loading wins over errors. Otherwise error 12 shows the no-network text, any other
            // positive error the unknown-error text, and 0 the "more" text; the error is then
            // reset to 0, so it shows once and the next bind falls back to "more".
            if (friendLoading) {
                resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_loading");
            } else {
                if (friendError == 12) {
                    resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_error_no_network");
                } else {
                    if (friendError > 0) {
                        resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_error_unknown");
                    }
                }
                friendError = 0;
            }
            holder.text.setText(resId);
            holder.position = position;
        } else {
            if (position == recentHeaderPosition - 1) {
                if (Logger.debug() && !hotHasMore) {
                    throw new IllegalStateException(
                            "getSectionFooter while hot section has_more is false " + position);
                }
                int resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_more_hot");
                if (hotLoading) {
                    resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_loading");
                } else {
                    if (hotError == 12) {
                        resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_error_no_network");
                    } else {
                        if (hotError > 0) {
                            resId = ResourceUtils.getInstance().getResourceId("string", "ss_comment_section_error_unknown");
                        }
                    }
                    hotError = 0;
                }
                holder.text.setText(resId);
                holder.position = position;
            } else {
                // Outside debug builds an unmatched row keeps whatever text the reused view had.
                if (Logger.debug()) {
                    throw new IllegalStateException(
                            "getSectionFooter while position is invalid: " + position);
                }
            }
        }

        final boolean night = settings.isNightMode();
        if (holder.night != night) {
            holder.night = night;
            onFooterThemeChanged(holder);
        }

        return convertView;
    }

    /**
     * Applied on every comment bind. Colors come from the day or night fields; the digg drawable
     * goes on the count as a background in compact mode, or as a left or right compound drawable
     * otherwise.
     */
    protected void applyTheme(final CommentHolder holder) {
        final boolean night = holder.night;
        holder.nickname.setTextColor((night) ? nicknameColorNight : nicknameColor);
        holder.timeText.setTextColor((night) ? timeColorNight : timeColor);
        holder.diggCount.setTextColor((night) ? diggTextColorNight : diggTextColor);
        final int resId = (night) ? ResourceUtils.getInstance().getResourceId("drawable", "ss_comment_digg_night")
                : ResourceUtils.getInstance().getResourceId("drawable", "ss_comment_digg");

        if (holder.diggAnim != null) {
            holder.diggAnim.setTextColor((night) ? animIncreaseTextColorNight : animIncreaseTextColor);
        }

        holder.contentText.setTextColor((night) ? contentColorNight : contentColor);
        // Both paths need a digg layout in the row; without one the digg drawable is not set here.
        if (useCompactDigg() && holder.diggLayout != null) {

            ToastUtils.setViewBackground(holder.diggCount, resId);
        } else {
            if (holder.diggLayout != null) {
                if (settings.isPreloadDisabled()) {
                    holder.diggCount.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                } else {
                    holder.diggCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                }
            }
        }
        if (holder.divider != null) {
            holder.divider.setBackgroundResource((night) ? ResourceUtils.getInstance().getResourceId("drawable", "doubleline_comment_night")
                    : ResourceUtils.getInstance().getResourceId("drawable", "doubleline_comment"));
        }
        // Null clears the night filter when switching back to day.
        holder.avatar.setColorFilter((night) ? nightColorFilter : null);
    }

    /**
     * Empty hook for subclasses, called only when a section holder's night mode changes.
     */
    protected void onSectionThemeChanged(final SectionHolder holder) {

    }

    /**
     * Empty hook for subclasses, called only when a footer holder's night mode changes.
     */
    protected void onFooterThemeChanged(final FooterHolder holder) {

    }

    /**
     * Only logs the tap, and only when the holder has a comment and the title bar is visible.
     */
    protected void onUserClick(final CommentHolder holder, final boolean avatar) {
        if (holder == null || holder.comment == null || !settings.isTitleBarVisible()) {
            return;
        }

        final String label = avatar ? "click_avatar" : "click_name";
        EventLogger.onEvent(context, "comment", label);
    }

    /**
     * Call once the adapter is done: cancels the cancel signal, stops an owned loader, and reports
     * collected impressions right away when a recorder exists and the source is set.
     */
    public void release() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        if (ownsImageLoader) {
            imageLoader.stop();
        }
        if (listener != null && !StringUtils.isEmpty(source)) {
            // report the impressions immediately
            ImpressionManager.getInstance().reportImpression(listener, source);
        }
    }

    /**
     * Pauses only an owned loader.
     */
    public void onStop() {
        if (ownsImageLoader) {
            imageLoader.pause();
        }
    }

    /**
     * Pauses every tracked impression and clears impressionEnabled, which onResume sets back.
     */
    public void onPause() {
        pauseAllImpressions();
        impressionEnabled = false;
    }

    /**
     * Impressions resume only when there are recent comments; friend or hot comments alone do not
     * trigger it.
     */
    public void onResume() {
        if (ownsImageLoader) {
            imageLoader.resume();
        }
        impressionEnabled = true;

        if (!recentComments.isEmpty()) {
            this.resumeAllImpressions();
        }
    }

    /**
     * Lazily creates the recorder for the current source and caches it, so later source changes do
     * not affect it.
     */
    @Override
    public ImpressionListener getListener() {
        if (listener == null) {
            listener =
                    ImpressionManager.getInstance().getRecorder(2, source);
        }
        return listener;
    }

    /**
     * Row layout; a subclass may return another layout carrying the same view ids, since getView
     * looks them up by name.
     */
    public int getRowLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "ss_new_comment_row");
    }

    /**
     * Placeholder avatar used by the self-built loader.
     */
    public int getAvatarResId() {
        return (roundAvatar) ? ResourceUtils.getInstance().getResourceId("drawable", "ss_avatar_rounded")
                : ResourceUtils.getInstance().getResourceId("drawable", "ss_avatar_rounded");
    }

    /*
     * layout and views for section header
     */
    public int getSectionLayoutId() {
        // DUAL_SECTION header layout; getSectionHeaderView expects a section_text view in it.
        return ResourceUtils.getInstance().getResourceId("layout", "ss_comment_section");
    }

    public int getTripleSectionLayoutId() {
        // TRIPLE_SECTION header layout; getSectionView expects section_text and ss_avatar views in
        // it.
        return ResourceUtils.getInstance().getResourceId("layout", "ss_comment_triple_section");
    }

    /*
     * layout and views for the section footer
     */
    public int getFooterLayoutId() {
        // Footer layout; it must hold a text view with id text, which carries the load-more click.
        return ResourceUtils.getInstance().getResourceId("layout", "ss_comment_section_footer");
    }

    /**
     * Subclasses return true to show the digg drawable as the count's background instead of a
     * compound drawable.
     */
    protected boolean useCompactDigg() {
        return false;
    }

    /**
     * Applies a digg to item from outside the row. It scans the visible children for the holder
     * bound to item; if none matches, holder is left at the last comment holder seen, so
     * handleDigg finds the mismatch and rebinds the whole list instead. With no comment rows
     * visible nothing happens.
     */
    public void refreshItemView(final CommentItem item, final ListView listView) {
        if (listView == null) {
            return;
        }

        CommentHolder holder = null;
        final int cnt = listView.getChildCount();
        int position = 0;

        while (position < cnt) {
            final View child = listView.getChildAt(position);
            final Object obj = child.getTag();
            if (obj instanceof CommentHolder) {
                holder = (CommentHolder) obj;
                if (holder.comment == item) {
                    break;
                }
            }
            position += 1;
        }

        if (holder != null) {
            handleDigg(item, holder);
        }
    }

    /**
     * The icon is used only by the host popup; the toast fallback shows the text alone.
     */
    private void showHint(final int icon, final int resId) {
        if (host != null) {
            host.showCommentPopup(icon, resId);
        } else {
            ToastUtils.showToast(context, resId);
        }
    }

    /**
     * Returns false with a hint, and no change, when the logged-in user wrote the comment or has
     * already dugg or buried it. Otherwise marks the comment and bumps its count locally before
     * any request, logging the action; a bury also shows a confirmation. The request is sent only
     * when a network is available, yet the local change stays and true is returned either way.
     */
    public boolean diggOrBury(final CommentItem comment, final boolean isDigg) {
        final SpipeData spipe = SpipeData.getInstance();
        if (spipe.isLogin() && spipe.getUserId() == comment.userId) {
            showHint(0, ResourceUtils.getInstance().getResourceId("string", "ss_hint_digg_self_comment"));
            return false;
        } else {
            if (comment.userDigg) {
                showHint(0, ResourceUtils.getInstance().getResourceId("string", "ss_hint_digg"));

                EventLogger.onEvent(context, "comment", "already_digg");
                return false;
            } else {
                if (comment.userBury) {
                    showHint(0, ResourceUtils.getInstance().getResourceId("string", "ss_hint_bury"));

                    EventLogger.onEvent(context, "comment", "already_bury");
                    return false;
                }
            }
        }

        String action = null;
        if (isDigg) {
            action = "digg";
            comment.userDigg = true;
            comment.diggCount += 1;

            EventLogger.onEvent(context, "comment", "digg_button");
        } else {
            action = "bury";
            comment.userBury = true;
            comment.buryCount += 1;
            showHint(ResourceUtils.getInstance().getResourceId("drawable", "ic_toast_bury"), ResourceUtils.getInstance().getResourceId("string", "ss_comment_bury_ok"));

            EventLogger.onEvent(context, "comment", "bury_button");
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            new CommentActionThread(context, null, action, comment, spipeItem).execute();
        }
        return true;
    }

    /**
     * If the holder still shows this comment, diggs it and updates the count text and enabled
     * state in place; if the row now shows another comment, rebinds the list instead without
     * digging.
     */
    protected void handleDigg(final CommentItem item, final CommentHolder holder) {
        if (item == null || holder == null) {
            return;
        }

        // Records that the comment hint has been seen, even if the digg is then refused.
        settings.saveCommentHintShowed(context, true);
        if (holder.comment == item) {
            if (this.diggOrBury(item, true)) {
                holder.diggCount.setEnabled(!item.userDigg);
                holder.diggCount.setText(String.format(diggFormat, item.diggCount));
                // The animation plays only when the toolbar is visible and the row has an anim
                // view.
                if (settings.isToolbarVisible() && holder.diggAnim != null) {
                    animateDigg(holder);
                }
            }
        } else {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Overridable; the base just plays the anim view's exit animation.
     */
    protected void animateDigg(final CommentHolder holder) {
        if (holder == null || holder.diggAnim == null) {
            return;
        }

        holder.diggAnim.playExitAnimation();
    }

    /**
     * Footer tap handler. Example with headers at 4 and 9: a tap on row 3 with friendHasMore calls
     * onLoadMore(true), on row 8 with hotHasMore onLoadMore(false); any other row, or a section
     * without more, does nothing.
     */
    void maybeLoadMore(final View convertView, final int position) {
        if ((position == hotHeaderPosition - 1 && friendHasMore)
                || (position == recentHeaderPosition - 1 && hotHasMore)) {
            // attempt load more
            if (sectionMoreListener != null) {
                sectionMoreListener.onLoadMore(position == hotHeaderPosition - 1);
            }
        }
    }

    /**
     * Valid only in TRIPLE_SECTION after updatePositions has run; 0 in the other modes.
     */
    public int getHotHeaderPosition() {
        return hotHeaderPosition;
    }

    public int getRecentHeaderPosition() {
        return recentHeaderPosition;
    }

    /**
     * Receives taps on a comment's pop icon or, when enabled by resource, its content text.
     */
    public interface PopupClickListener {
        void onPopupClick(CommentItem item, View popicon, int position);
    }

    /**
     * isFriend is true for the friend footer and false for the hot footer.
     */
    public interface SectionMoreListener {
        void onLoadMore(boolean isFriend);
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

}
