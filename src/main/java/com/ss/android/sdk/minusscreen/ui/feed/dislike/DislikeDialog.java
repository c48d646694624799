/*
 * Shows a grid of up to six FilterWord reasons that the user can toggle before confirming. The
 * constructor inflates and binds the views, sets the window attributes, then calls setData.
 * setData clears the static selection map when the key changes and hands the words to ItemAdapter.
 * Each cell keeps its FilterWord as the view tag, so a click toggles it in the static
 * selectedItems map, and updateButtons then rewrites the title and OK text from the selection
 * count. Callers place the dialog with setPosition, the arrow methods and updateLayout, and
 * restyle it through applyNightMode.
 */
package com.ss.android.sdk.minusscreen.ui.feed.dislike;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.model.comment.FilterWord;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * 推荐反馈选择弹窗
 */
public class DislikeDialog extends Dialog {

    /**
     * 上下文
     */
    Context context;

    /**
     * 资源
     */
    Resources resources;

    /**
     * 布局加载器
     */
    LayoutInflater inflater;

    /**
     * 顶部箭头
     */
    public ImageView topArrow;

    /**
     * 整个反馈弹窗内容布局
     */
    LinearLayout contentLayout;

    /**
     * 反馈弹窗的整个根布局
     */
    DislikeRelativeLayout rootLayout;

    /**
     * 反馈弹窗标题
     */
    TextView titleView;
    /**
     * OK按钮
     */
    TextView okButton;

    /**
     * Grid that shows the cells built by ItemAdapter; it stays null if the layout lacks the id,
     * and setData then does nothing.
     */
    GridView itemGrid;
    public ImageView bottomArrow;

    /**
     * Holds the anchor argument from the constructor; setData forwards it to updateLayout, so it
     * must be assigned before setData runs.
     */
    int anchorMargin;
    /**
     * Starts false, so applyNightMode(false) returns at once and leaves the views in their
     * layout-defined look; only a switch to true restyles them.
     */
    boolean nightMode = false;
    public boolean showReasons = true;

    /**
     * Called on every window focus change with this dialog as the argument.
     */
    OnFocusListener focusListener;
    /**
     * Called after the dialog is dismissed by the OK button.
     */
    OnConfirmListener confirmListener;

    /**
     * 弹窗反馈列表数据
     */
    public List<FilterWord> items = new ArrayList<>();

    /**
     * 选中的item列表
     */
    static WeakHashMap<String, Object> selectedItems = new WeakHashMap<>();

    /**
     * 反馈弹窗对应的唯一标示key。
     */
    public static String currentKey = "";

    boolean checkedFlag = false;

    // 确定按钮点击响应监听器
    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a click on the view resolved from title_ok_btn confirms. The dialog is
            // dismissed before the listener runs, and an exception from either step is logged
            // instead of being thrown.
            try {
                int id = v.getId();
                if (id == ResourceUtils.getInstance().getIdentifier("id", "title_ok_btn")) {
                    dismiss();
                    if (confirmListener != null) {
                        confirmListener.onConfirm();
                    }
                }
            } catch (Throwable e) {
                Logger.e("DislikeDialog", "error occurs in DislikeDialog.clickedListener, " + e.toString());
            }

        }
    };


    // item的点击变更事件，需要切换状态，并缓存变更。状态变更会影响标题和按钮的显示。
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggling must come first so that selectedItems.size() already counts this click when
            // the title is redrawn.
            toggleItem(view);

            // 刷新标题和按钮
            updateButtons(selectedItems.size());
        }
    };

    /**
     * 切换选中item的状态：选中<-->未选中
     *
     * @param view 用户点击item时对应的view对象
     */
    private void toggleItem(View view) {
        // A null view or a view without a FilterWord tag is ignored, so the selection count stays
        // unchanged.
        if (view == null) {
            return;
        }

        // target model
        Object o = view.getTag();
        if (!(o instanceof FilterWord)) {
            return;
        }

        FilterWord target = (FilterWord) o;

        // The current state is read from the view, not from target.isSelected, and both are then
        // set to its inverse, which keeps the cell and the model in step.
        boolean currentSelected = view.isSelected();
        view.setSelected(!currentSelected);
        // target model 状态变更
        target.isSelected = !currentSelected;
        // A word with an empty id still flips on screen and in its model, but never enters
        // selectedItems, so it doesn't count in the title or in isItemSelected. The map is keyed
        // by id, so two words that share an id occupy one entry.
        if (!StringUtils.isEmpty(target.id)) {
            if (currentSelected) {
                selectedItems.remove(target.id);
            } else {
                selectedItems.put(target.id, o);
            }
        }
    }

    /**
     * 根据选中item的数量更新标题和确定按钮的文案。
     */
    private void updateButtons(int selectedCount) {
        // Does nothing until the views and resources are bound.
        if (resources == null || titleView == null || okButton == null) {
            return;
        }
        String mainButtonTitle;
        String statusText = null;
        // With, for example, 3 selected, the title template is formatted with 3 and the button
        // shows the confirm text; with 0, the title and button fall back to the no-selection and
        // delete texts.
        if (selectedCount > 0) {
            // mainButton变成【确认】
            mainButtonTitle = resources.getString(ResourceUtils.getInstance().getIdentifier("string", "dislike_dlg_btn_ok"));
            // The count is inserted with String.format, so the resource string must contain a
            // matching placeholder.
            statusText = String.format(context.getResources().getString(ResourceUtils.getInstance().getIdentifier("string", "dislike_dlg_title_with_selected_items")), selectedCount);

            SpannableString spanString = new SpannableString(statusText);
            // The highlight color is resolved through NightModeManager, so it follows the current
            // nightMode flag.
            ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(NightModeManager.resolveColorId(
                    ResourceUtils.getInstance().getIdentifier("color", "ssxinzi4"), nightMode)));
            // 将数量部分标成高亮色
            spanString.setSpan(span, 2, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // The span colors exactly the character at index 2 of the formatted text; which
            // character that is depends on the string resource.
            titleView.setText(spanString);
        } else {
            // mainButton变成【删除】
            mainButtonTitle = context.getResources().getString(ResourceUtils.getInstance().getIdentifier("string", "dislike_dlg_btn_delete"));
            statusText = context.getResources().getString(ResourceUtils.getInstance().getIdentifier("string", "dislike_dlg_title_no_selected_items"));
            titleView.setText(statusText);
        }

        // Set in both branches, so the button text always matches the title.
        okButton.setText(mainButtonTitle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 通知焦点监听器，并应用日夜间模式
        if (focusListener != null) {
            // DislikeManager.positionDialog sets this listener back to null before positioning, so
            // later focus changes no longer reach it.
            focusListener.onFocusChanged(this);
        }
        applyNightMode(nightMode);
    }

    public void setFocusListener(OnFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Returns false for a null or empty key. Because selectedItems is static, the answer carries
     * over to any later dialog opened with the same currentKey.
     */
    public boolean isItemSelected(String key) {
        return !TextUtils.isEmpty(key) && selectedItems != null && selectedItems.containsKey(key);
    }

    /**
     * Exactly one arrow is visible: true shows the top arrow and hides the bottom one. The
     * invalidate triggers a redraw, and DislikeRelativeLayout.onDraw then refreshes the content
     * bounds it uses for outside-touch checks.
     */
    public void setArrowVisible(boolean top) {
        ToastUtils.setViewVisibility(topArrow, top ? View.VISIBLE : View.GONE);
        ToastUtils.setViewVisibility(bottomArrow, top ? View.GONE : View.VISIBLE);
        rootLayout.invalidate();
    }



    /**
     * 反馈弹窗构造方法
     *
     * @param context 上下文
     * @param models  反馈选项
     * @param key     反馈弹窗唯一标识，用作选中项缓存的key
     * @param anchor  锚点视图的id
     * @param showDislike 是否展示反馈原因
     */
    public DislikeDialog(Context context, List<FilterWord> models, String key, int anchor, boolean showDislike) {
        // The theme is looked up by name at run time through ResourceUtils.
        super(context, ResourceUtils.getInstance().getIdentifier("style", "dislike_dialog_style"));

        this.context = context;
        // Must be stored before setData is called below, because setData reads anchorMargin.
        anchorMargin = anchor;
        showReasons = showDislike;
        // 拿到资源
        resources = context.getResources();
        // 布局加载器
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 拿到反馈弹窗的整个根布局视图对象
        rootLayout = (DislikeRelativeLayout) inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "dislike_dialog_layout"), null);
        // 绑定控件
        bindViews();
        // 绑定按钮点击事件
        okButton.setOnClickListener(okClickListener);

        // ================================== 弹窗属性设置开始
        setContentView(rootLayout);
        // Both flags let a tap outside the window or the back key close the dialog; touches inside
        // the window but outside the content are handled by the rootLayout callback set below.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // The window starts at the top right with zero offsets; setPosition moves it later.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 右上角
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        lp.x = 0;
        lp.y = 0;
        // The window spans the full width, and updateLayout decides how wide the content is inside
        // it.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1f;
        // Dims whatever is behind the dialog to 30%.
        lp.dimAmount = 0.3f;
        window.setAttributes(lp);
        // The window animation style is resolved by name, like the dialog theme.
        window.setWindowAnimations(ResourceUtils.getInstance().getIdentifier("style", "fade_animation"));
        // ================================== 弹窗属性设置结束

        // 将数据绑定到弹窗之上
        setData(models, key);

        // 用户手指点击反馈页面之外的位置时，需要隐藏反馈页面。
        rootLayout.setCallback(new DislikeRelativeLayout.DismissCallback() {
            @Override
            public void onDismiss() {
                // Runs when DislikeRelativeLayout sees a touch outside the main content rectangle.
                dismiss();
            }
        });

        // 上报弹窗展示事件
        reportShow(context, "menu_with_reason");
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        // Without a root view every field stays null; the constructor then fails as soon as it
        // sets the OK listener.
        if (rootLayout == null) {
            return;
        }

        // 顶部和底部会出现两个箭头，当点击图标的位置在弹窗上方时显示的是上面的箭头，反之同理
        topArrow = (ImageView) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "top_arrow"));
        // 整个反馈弹窗内容布局（主体内容布局，排除两个方向的箭头）
        contentLayout = (LinearLayout) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "dislike_dialog_main_layout"));
        // 反馈弹窗标题
        titleView = (TextView) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "dislike_dialog_title"));
        // 反馈弹窗 GridView
        itemGrid = (GridView) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "dislike_item_gridview"));
        // 反馈弹窗 OK 按钮
        okButton = (TextView) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "title_ok_btn"));

        // The casts assume the layout's view types; a mismatch throws ClassCastException while the
        // dialog is being built.
        bottomArrow = (ImageView) rootLayout.findViewById(ResourceUtils.getInstance().getIdentifier("id", "bottom_arrow"));
    }

    /**
     * The margin is in pixels, measured from the right edge. Setting the layout params again makes
     * the arrow lay out anew, and the cast assumes the parent uses margin params.
     */
    public void setTopArrowMargin(int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) topArrow.getLayoutParams();
        params.rightMargin = margin;
        topArrow.setLayoutParams(params);
    }

    /**
     * Does the same for the bottom arrow as setTopArrowMargin does for the top one.
     */
    public void setBottomArrowMargin(int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomArrow.getLayoutParams();
        params.rightMargin = margin;
        bottomArrow.setLayoutParams(params);
    }

    /**
     * Gives the root's last measured height, which is 0 before the first measure pass.
     */
    public int getContentHeight() {
        return rootLayout.getMeasuredHeight();
    }

    /**
     * True only after a measure pass has given the root a positive width and height.
     */
    public boolean isMeasured() {
        return rootLayout.getMeasuredWidth() > 0 && rootLayout.getMeasuredHeight() > 0;
    }

    /**
     * With right-top gravity, x is the offset from the right edge and y the offset from the top.
     */
    public void setPosition(int x, int y) {
        // update dialog position here.
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.RIGHT | Gravity.TOP);
        lp.x = x;
        lp.y = y;
        win.setAttributes(lp);
    }

    /**
     * Chooses a fixed or full width for the content. For example, a 300px max width and 16px
     * padding give itemTotalWidth 332: on a 1080px screen the content is pinned right at 300px,
     * and on a 320px screen it fills the width. The title and button text are refreshed first.
     */
    public void updateLayout(final int targetId) {
        // 刷新标题和按钮
        updateButtons(selectedItems.size());
        // 获取布局参数
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // 整个视图的最大宽度
        int maxWidth = resources.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "dislike_dialog_max_width"));
        // 获取手机屏幕宽度（px）
        int screenWidth = ToastUtils.getScreenWidth(context);
        // 计算得到整个 item 列表总宽度
        int itemTotalWidth = maxWidth + 2 * resources.getDimensionPixelSize(ResourceUtils.getInstance().getIdentifier("dimen", "list_item_horizontal_outside_padding"));

        // 如果手机屏幕宽度大于整个 item 列表总宽度，则让内容视图居右对齐，
        // （也就是将其放置于其父布局的右侧）
        // 宽度为整个 item 列表的最大宽度
        if (screenWidth > itemTotalWidth) {
            // 居右对齐
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 视图宽度固定
            params.width = maxWidth;
        } else {
            // 居右对齐
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 居左对齐
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // 视图宽度填充整个父布局
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Setting the params again is needed for the rule and width changes to take effect.
        contentLayout.setLayoutParams(params);

    }

    // 弹窗创建时调用，绑定反馈选项
    public void setData(List<FilterWord> models, String filterWordsCacheKey) {
        // 排除这样的情况
        if (context == null || models == null || itemGrid == null || StringUtils.isEmpty(filterWordsCacheKey)) {
            // Returns without change on a null list, a missing grid or an empty key. The
            // constructor still finishes, leaving the grid empty.
            return;
        }

        // 缓存的key都不一样就直接清掉
        if (!filterWordsCacheKey.equals(currentKey)) {
            // selectedItems and currentKey are static, so reopening with the same key keeps the
            // earlier choices, and a different key clears them.
            selectedItems.clear();
            currentKey = filterWordsCacheKey;
        }

        // items starts non-null, so the else branch runs only if a caller has set the public field
        // to null.
        if (this.items != null) {
            this.items.clear();
        } else {
            this.items = new ArrayList<>(models.size());
        }

        // 更新布局
        updateLayout(anchorMargin);

        // The words are copied into the dialog's own list. A new adapter is then created on each
        // call, so the grid always shows the latest data.
        this.items.addAll(models);
        ItemAdapter adapter = new ItemAdapter(items);
        itemGrid.setAdapter(adapter);
    }

    /**
     * 弹窗数据绑定适配器
     */
    class ItemAdapter extends BaseAdapter {

        /**
         * Either the dialog's list itself or a subList view over it, never a separate copy.
         */
        List<FilterWord> items;

        public ItemAdapter(List<FilterWord> items) {
            // Caps the grid at six words. With eight, for example, only indexes 0 to 5 are shown.
            if (items.size() > 6) {
                this.items = items.subList(0, 6);
            } else {
                this.items = items;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; stable ids are not used.
            return 0;
        }

        /**
         * Inflates a fresh cell on every call instead of reusing convertView, so each cell's state
         * is rebuilt from the model and the selection map.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 每个item是一个外层包裹布局，第一个子视图才是真正展示文字的TextView
            FilterWord model = items.get(position);
            ViewGroup lay = (ViewGroup) inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "dislike_item_textview"), parent, false);
            TextView textView = (TextView) lay.getChildAt(0);

            textView.setText(model.name);
            // The selection comes from the static map by id rather than from model.isSelected, so
            // words with an empty id always draw unselected.
            textView.setSelected(isItemSelected(model.id));
            // 为了捕获点击事件
            textView.setClickable(true);
            // All cells share one listener, which recovers the word from the tag set just below.
            textView.setOnClickListener(itemClickListener);
            // 把current model存储到了view里面，当点击item事件到达时再取出来，这样就而不需要维护一个容器。
            textView.setTag(model);
            // 修改选中效果
            textView.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(
                            ResourceUtils.getInstance().getIdentifier("color", "dislike_item_text_selector"), nightMode)));

            // The selector background pairs with setSelected above to show the checked state.
            ToastUtils.setViewBackground(textView, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable","dislike_item_selector"), nightMode));
            return lay;
        }
    }

    /**
     * Logs a "dislike" event with the given tag; the constructor calls it on every build.
     */
    private void reportShow(Context context, String tag) {
        EventLogger.onEvent(context, "dislike", tag);
    }

    public interface OnFocusListener {
        void onFocusChanged(DislikeDialog dlg);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    /***
     * 切换日夜间模式，DislikeDialog
     */
    public void applyNightMode(boolean nightMode) {
        // The equality check makes repeated calls cheap. It also means a call that matches the
        // current flag restyles nothing. All views must already be bound.
        if (this.nightMode == nightMode) {
            return;
        }

        // The flag is stored before the resources are resolved, so every view is styled with the
        // new mode.
        this.nightMode = nightMode;
        // 更新顶部箭头图标
        topArrow.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "arrow_up_popup_textpage"), nightMode));
        // 更新内容布局背景图
        ToastUtils.setViewBackground(contentLayout, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable","dislike_dialog_bg"), nightMode));
        // 更新标题文字颜色
        titleView.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color","ssxinzi2"), nightMode)));
        // 更新确定按钮的样式
        ToastUtils.setViewBackground(okButton, NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable","dislike_title_btn_background_selector"), nightMode));
        // The color ids are swapped by NightModeManager.resolveColorId according to the flag.
        okButton.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("color","ssxinzi7"), nightMode)));
        // 更新底部箭头图标
        bottomArrow.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getIdentifier("drawable", "arrow_down_popup_textpage"), nightMode));
    }
}
