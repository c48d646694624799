/*
 * Builds one CheckBox per share Channel, tagged with that channel. Each box's enabled and checked
 * states stay tied to the channel's enabled and selected flags in both directions: user taps write
 * selected, and refresh rewrites the boxes. bind must run before getSpipeData returns anything but
 * null.
 */
package com.ss.android.sdk.article.base.account;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.account.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the share platforms of a send dialog as toggles and keeps them in step with SpipeData.
 * There is no sign-in screen: a platform that is not bound can't be selected.
 */
public class AccountDialogHelper {

    /** Told when the account state changed while a dialog is open. */
    public interface AccountEventListener extends AccountListener {
        void onAccountEvent(boolean isLogin, int accountAction);

        @Override
        default void onLoginStateChanged(boolean success, int messageId) {
            onAccountEvent(success, messageId);
        }
    }

    private final Context context;
    private final ActiveStateHolder stateHolder;
    private final AccountEventListener listener;
    private final LayoutInflater inflater;
    private final List<CheckBox> platformViews = new ArrayList<CheckBox>();
    private SpipeData spipeData;
    private boolean autoDismiss;

    public AccountDialogHelper(Context context, ActiveStateHolder stateHolder,
            AccountEventListener listener, LayoutInflater inflater) {
        this.context = context;
        this.stateHolder = stateHolder;
        this.listener = listener;
        this.inflater = inflater;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void bind() {
        spipeData = SpipeData.getInstance();
    }

    public SpipeData getSpipeData() {
        return spipeData;
    }

    /** Brings every platform toggle in line with its channel. */
    public void refresh() {
        for (CheckBox box : platformViews) {
            // Relies on every box in platformViews carrying its Channel as tag, which
            // createPlatformView ensures.
            Channel channel = (Channel) box.getTag();
            box.setEnabled(channel.enabled);
            // setChecked fires the change listener when the state flips. So a checked box whose
            // channel is now disabled is unchecked, and that channel's selected flag is cleared as
            // well.
            box.setChecked(channel.enabled && channel.selected);
        }
    }

    public View createPlatformView(int index, final Channel channel, TableRow row) {
        CheckBox box = new CheckBox(row.getContext());
        box.setTag(channel);
        // A non-zero id is used as a string resource id; otherwise the plain name is shown.
        if (channel.id != 0) {
            box.setText(channel.id);
        } else {
            box.setText(channel.name);
        }
        box.setEnabled(channel.enabled);
        box.setChecked(channel.enabled && channel.selected);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Writes the user's choice straight into the shared Channel, so whoever holds it
                // sees the selection without another callback.
                channel.selected = checked;
            }
        });
        platformViews.add(box);
        return box;
    }

    /** Tells the user to pick a bound platform, unless the host is no longer active. */
    public void showPlatformHint() {
        // A null stateHolder counts as active, so the hint is still shown.
        if (stateHolder != null && !stateHolder.isActive()) {
            return;
        }
        // The message is looked up by resource name at runtime through ResourceUtils.
        ToastUtils.showToast(context,
                ResourceUtils.getInstance().getResourceId("string", "ss_error_no_platform"));
    }

    /**
     * Platform authorisation would come back here; with no sign-in screen no request of this
     * helper is ever pending, so the result is never consumed.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
