/*
 * Shows a full-screen settings panel for an article detail screen with three fixed rows: a night
 * mode switch, a brightness seek bar and a font size choice. onCreate inflates the layout, points
 * the empty overlay and the cancel button at dismiss, and gives the list a TitleItemAdapter whose
 * rows each get a holder subclass that inflates its own control. Every holder paints itself from
 * the shared AppData settings in bindTheme, and user changes go to the DetailMoreListener;
 * brightness and font size are also written into settings first. applyTheme and every bindTheme
 * read the resources field, so they can only run after onCreate has set it.
 */
package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.article.base.ui.MySwitch;
import com.ss.android.sdk.minusscreen.app.AppData;

/**
 * The inner holder classes are non-static and read settings, resources, listener and adapter
 * straight from this dialog, so all rows share one settings object and one listener.
 */
public class DetailMoreTitleDialog extends Dialog{
    private static final String TAG = DetailMoreTitleDialog.class.getSimpleName();
    private TextView cancelButton;
    private View emptyOverlay;
    private TitleItemAdapter adapter;
    private ListView listView;
    private Context context;
    private Resources resources;
    private AppData settings;
    private View titleLayout;
    /**
     * May be null; every call on it is guarded, so the dialog still works without callbacks.
     */
    private DetailMoreListener listener;

    public DetailMoreTitleDialog(Context context,
                                 AppData settings,
                                 DetailMoreListener listener) {
        // The theme is looked up by name through ResourceUtils at runtime rather than through a
        // generated R constant, as are every layout, id, color, drawable and string below.
        super(context, ResourceUtils.getInstance().getResourceId("style", "detail_more_title_dlg"));
        this.context = context;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // With no context or settings the method returns before setContentView, so the dialog
        // shows nothing and its view fields stay null; applyTheme is not reached.
        if(this.context == null || this.settings == null)
            return;
        setContentView(ResourceUtils.getInstance().getResourceId("layout", "detail_more_title_dialog"));
        // -1 is MATCH_PARENT for both width and height, so the window covers the whole screen and
        // the empty overlay can catch taps outside the panel.
        getWindow().setLayout(-1, -1);
        emptyOverlay = findViewById(ResourceUtils.getInstance().getResourceId("id", "empty_overlay"));
        emptyOverlay.setOnClickListener(dismissListener);
        listView = (ListView)findViewById(ResourceUtils.getInstance().getResourceId("id", "detail_more_title_lv"));
        cancelButton = (TextView) findViewById(ResourceUtils.getInstance().getResourceId("id", "cancel_btn"));
        adapter = new TitleItemAdapter(context);
        listView.setAdapter(adapter);
        cancelButton.setOnClickListener(dismissListener);
        // Must be assigned before applyTheme runs and before the list lays out its rows, since
        // both applyTheme and every holder's bindTheme read it.
        resources = context.getResources();
        titleLayout = findViewById(ResourceUtils.getInstance().getResourceId("id", "detail_more_title_layout"));
        applyTheme();
    }

    /**
     * Builds the three rows, giving each a holder that matches its position and repainting it on
     * every getView call.
     */
    class TitleItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public TitleItemAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Fixed row count: position 0 is night mode, 1 is brightness and 2 is font size.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseItemHolder holder = null;
            // Since getViewTypeCount is not overridden, the ListView may offer any row's view for
            // any position, so a recycled holder is kept only when its type fits the position; for
            // example, a view tagged BrightnessItemHolder offered for position 2 is dropped and a
            // new row is inflated.
            if(convertView != null && convertView.getTag() != null) {
                holder = (BaseItemHolder)convertView.getTag();
                if((position == 0 && holder instanceof NightModeItemHolder) ||
                        (position == 1 && holder instanceof BrightnessItemHolder) ||
                        (position == 2 && holder instanceof FontSizeItemHolder)) {
                    // 不变
                } else {
                    holder = null ;
                }
            }
            if(holder == null) {
                int layout_id = ResourceUtils.getInstance().getResourceId("layout", "detail_more_title_item");
                // A null root means the row gets its layout params from the ListView once it is
                // added.
                convertView = inflater.inflate(layout_id, null, false);
                ImageView icon = (ImageView)convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "ic_more_title"));
                TextView title = (TextView)convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "desc_more_title"));
                FrameLayout customContainer = (FrameLayout)convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "custom_more_title"));
                View divider = convertView.findViewById(ResourceUtils.getInstance().getResourceId("id", "divider_more_title"));
                if(position == 0) {
                    holder = new NightModeItemHolder(icon, title, customContainer, divider, inflater);
                } else if(position == 1) {
                    holder = new BrightnessItemHolder(icon, title, customContainer, divider, inflater);
                } else if(position == 2) {
                    holder = new FontSizeItemHolder(icon, title, customContainer, divider, inflater);
                }
                // The tag is what the type check above reads back on the next recycle.
                convertView.setTag(holder);
            }
            // 设置数据
            if(holder != null) {
                // Runs on every getView, so adapter.notifyDataSetChanged repaints all rows in the
                // current mode.
                holder.bindTheme();
                if(position == 2) { // 最后一个隐藏分割线
                    // Only the font size row reaches this, because holders are matched by
                    // position, so the hidden divider never ends up on another row.
                    holder.divider.setVisibility(View.GONE);
                }

            }
            return convertView;
        }
    };

    /**
     * Repaints the panel background and the cancel button; NightModeManager.resolveColorId turns
     * each day resource id plus the mode flag into the id to use, including the drawable id for
     * the button background.
     */
    private void applyTheme() {
        boolean isNightMode = settings.isNightMode();
        ToastUtils.setBackgroundColor(titleLayout, resources, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "detail_more_bg"), isNightMode));
        ToastUtils.setViewBackground((View)cancelButton, NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "detail_more_cancel_btn"), isNightMode));
        cancelButton.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "detail_more_cancel_btn_text"), isNightMode)));
    }


    /**
     * Shared by the full-screen overlay and the cancel button, so both close the dialog.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };




    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The constructor calls the abstract createView, which runs in the subclass before that
     * subclass's own field initializers; the subclass fields assigned in createView have no
     * initializers, and adding one would overwrite the value createView set.
     */
    abstract class BaseItemHolder {
        protected ImageView icon;
        protected TextView title;
        protected FrameLayout customContainer;
        protected View divider;
        /**
         * Stays -1 until a subclass's createView stores the layout it inflated.
         */
        protected int layoutRes = -1;
        protected View contentView;
        public BaseItemHolder(ImageView icon, TextView title, FrameLayout customContainer, View divider, LayoutInflater inflater) {
            this.icon = icon;
            this.title = title;
            this.customContainer = customContainer;
            this.divider = divider;
            contentView = createView(inflater);
        }
        abstract View createView(LayoutInflater inflater);
        /**
         * Colors the text and divider shared by all rows; subclasses call this first and then
         * style their own controls.
         */
        void bindTheme() {
            boolean isNightMode = settings.isNightMode();
            title.setTextColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "detail_more_title_item_text"), isNightMode)));
            divider.setBackgroundColor(resources.getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "detail_more_title_cancel_btn_stroke"), isNightMode)));
        }
    }

    class FontSizeItemHolder extends BaseItemHolder {
        private RadioGroup fontGroup;
        private RadioButton smallButton;
        private RadioButton mediumButton;
        private RadioButton bigButton;
        private RadioButton largeButton;
        public FontSizeItemHolder(ImageView icon, TextView title, FrameLayout customContainer, View divider, LayoutInflater inflater) {
            super(icon, title, customContainer, divider, inflater);
        }
        @Override
        View createView(LayoutInflater inflater) {
            layoutRes = ResourceUtils.getInstance().getResourceId("layout", "detail_more_title_option");
            // With attachToRoot true, inflate returns customContainer itself, so the lookups below
            // search the container that now holds the radio group.
            View view = inflater.inflate(layoutRes, customContainer, true);
            fontGroup = (RadioGroup)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "detail_font_size"));
            smallButton = (RadioButton)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "rb_font_size_small"));
            mediumButton = (RadioButton)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "rb_font_size_medium"));
            bigButton = (RadioButton)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "rb_font_size_big"));
            largeButton = (RadioButton)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "rb_font_size_large"));
            // This also fires when bindTheme calls setChecked, which is why the handler compares
            // against the stored size before saving or notifying.
            fontGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // font size values: 0 medium, 1 small, 2 big, 3 large
                    int type = 0;
                    // Any id not matched below, including -1 after the group is cleared, leaves
                    // type at 0 (medium).
                    if (checkedId == ResourceUtils.getInstance().getResourceId("id", "rb_font_size_small")) {
                        type = 1;
                    } else if (checkedId == ResourceUtils.getInstance().getResourceId("id", "rb_font_size_medium")) {
                        type = 0;
                    } else if (checkedId == ResourceUtils.getInstance().getResourceId("id", "rb_font_size_big")) {
                        type = 2;
                    } else if (checkedId == ResourceUtils.getInstance().getResourceId("id", "rb_font_size_large")) {
                        type = 3;
                    }
                    if (settings.getFontSize() == type) {
                        return;
                    }
                    settings.setFontSize(type);
                    if (listener != null) {
                        listener.onFontSizeChanged(type);
                    }
                }
            });
            return view;
        }

        @Override
        void bindTheme() {
            super.bindTheme();
            boolean isNightMode = settings.isNightMode();
            // Level 1 is used at night and 0 by day; what that changes depends on the background
            // drawable the layout gives each button.
            smallButton.getBackground().setLevel(isNightMode ? 1 : 0);
            mediumButton.getBackground().setLevel(isNightMode ? 1 : 0);
            bigButton.getBackground().setLevel(isNightMode ? 1 : 0);
            largeButton.getBackground().setLevel(isNightMode ? 1 : 0);

            icon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "ic_font_detail"), isNightMode));
            smallButton.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "setting_option_text"), isNightMode)));
            mediumButton.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "setting_option_text"), isNightMode)));
            bigButton.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "setting_option_text"), isNightMode)));
            largeButton.setTextColor(resources.getColorStateList(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "setting_option_text"), isNightMode)));
            title.setText(ResourceUtils.getInstance().getResourceId("string", "detail_more_title_font"));
            // A stored value outside 0 to 3 checks no button, leaving whichever was checked
            // before.
            switch (settings.getFontSize()) {
                case 1:
                    smallButton.setChecked(true);
                    break;
                case 0:
                    mediumButton.setChecked(true);
                    break;
                case 2:
                    bigButton.setChecked(true);
                    break;
                case 3:
                    largeButton.setChecked(true);
                    break;
                default:
                    break;
            }
        }
    }

    class BrightnessItemHolder extends BaseItemHolder {
        private SeekBar brightnessBar;

        public BrightnessItemHolder(ImageView icon, TextView title, FrameLayout customContainer, View divider, LayoutInflater inflater) {
            super(icon, title, customContainer, divider, inflater);
        }

        @Override
        View createView(LayoutInflater inflater) {
            layoutRes = ResourceUtils.getInstance().getResourceId("layout", "detail_more_title_seekbar");
            View view = inflater.inflate(layoutRes, customContainer, true);
            brightnessBar = (SeekBar)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "bright_adjust_seekbar"));
            // The start value is set before the listener is attached, so it is neither saved back
            // nor reported.
            setInitialProgress();
            brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    int progress = arg0.getProgress();
                    // keep the brightness at 5 or above
                    if (progress < 5) {
                        progress = 5;
                        brightnessBar.setProgress(progress);
                    }
                    settings.setBrightness(progress);
                    if (listener != null) {
                        listener.onBrightnessChanged(progress);
                    }
                }
            });
            return view;
        }

        @Override
        void bindTheme() {
            super.bindTheme();
            boolean isNightMode = settings.isNightMode();
            icon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "ic_bright_detail"), isNightMode));

            Drawable drawable = resources.getDrawable(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "detail_custom_seek_bar"), isNightMode));
            // The new drawable has no bounds of its own, so the old bounds are copied across to
            // keep it drawn at the same size without waiting for a new layout pass.
            Rect bounds = brightnessBar.getProgressDrawable().getBounds();
            brightnessBar.setProgressDrawable(drawable);
            brightnessBar.getProgressDrawable().setBounds(bounds);

            title.setText(ResourceUtils.getInstance().getResourceId("string", "detail_more_title_bright"));
        }

        private void setInitialProgress() {
            int progress = settings.getBrightness();
            // A stored -1 is replaced with 128 before it is applied to the bar.
            if (progress == -1) {
                progress = 128;
            }
            brightnessBar.setProgress(progress);
        }
    }

    class NightModeItemHolder extends BaseItemHolder {
        private MySwitch nightSwitch;
        public NightModeItemHolder(ImageView icon, TextView title, FrameLayout customContainer, View divider, LayoutInflater inflater) {
            super(icon, title, customContainer, divider, inflater);
        }
        @Override
        View createView(LayoutInflater inflater) {
            layoutRes = ResourceUtils.getInstance().getResourceId("layout", "detail_more_title_switch");
            View view = inflater.inflate(layoutRes, customContainer, true);
            nightSwitch = (MySwitch)view.findViewById(ResourceUtils.getInstance().getResourceId("id", "night_mode_switch"));
            nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // bindTheme calls setChecked with the stored mode, which lands here with an
                    // equal value and returns, so repainting cannot set off another repaint.
                    if(isChecked == settings.isNightMode()) // 无变化不处理
                    {
                        return;
                    }
                    if (listener != null)
                        listener.onNightModeChanged(isChecked);

                    // The handler does not write settings; applyTheme and the rebinding that
                    // notifyDataSetChanged starts both read settings.isNightMode(), and bindTheme
                    // sets the switch back to that stored value.
                    applyTheme();
                    adapter.notifyDataSetChanged();
                }
            });
            return view;
        }

        @Override
        void bindTheme() {
            super.bindTheme();
            icon.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "ic_night_detail"), settings.isNightMode()));
            title.setText(ResourceUtils.getInstance().getResourceId("string", "detail_more_title_night"));
            nightSwitch.setChecked(settings.isNightMode());

        }
    }


    /**
     * Brightness and font size callbacks arrive after settings already hold the new value; the
     * night mode callback arrives before anything in this dialog changes settings.
     */
    public interface DetailMoreListener {
        public void onNightModeChanged(boolean nightMode);

        public void onBrightnessChanged(int progress);

        public void onFontSizeChanged(int type);
    }
}
