/*
 * A full-screen, untitled dialog fragment that shows a scrollable text with an OK button. The text
 * comes from newInstance, or from an asset file through Utils.readAssetText. It survives
 * recreation through the saved state bundle under the key text, and it is put into the view in
 * onResume. showIn shows each instance at most once and replaces any fragment already added under
 * the tag MessageDialog.
 */
package eu.dranovo.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.dranovo.snowoverlay.R;

public class MessageDialog extends DialogFragment {

    private TextView messageView;
    private Button okButton;
    private String text = null;
    /**
     * Called by the OK button before the dialog closes; when null, OK only dismisses.
     */
    private OkListener listener;

    /**
     * Cleared on the first showIn and never set back, so later calls on the same instance do
     * nothing.
     */
    private boolean canShow = true;
    private Object lock = new Object();

    public static MessageDialog newInstance(String text) {
        MessageDialog fragment = new MessageDialog();
        fragment.text = text;
        return fragment;
    }

    public static MessageDialog createFromFile(String filename, Context context) {
        MessageDialog fragment = new MessageDialog();
        fragment.text = Utils.readAssetText(context, filename);
        Log.d("MessageDialog", "createFromFile=" + fragment.text);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate fragments; the text then
     * comes back from the saved state.
     */
    public MessageDialog() {

    }

    private void bindViews(View rootView) {
        okButton = rootView.findViewById(R.id.but_ok);
        messageView = rootView.findViewById(R.id.tv_message);
        // Lets the TextView scroll long texts by itself.
        messageView.setMovementMethod(new ScrollingMovementMethod());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onOk();
                dismiss();
            }
        });

        if (text != null) {
            messageView.setText(text);
        }
    }

    public void showIn(FragmentManager fm) {
        // The lock makes the check and the clearing of canShow atomic across threads.
        synchronized (lock) {
            if (!canShow)
                return;
            canShow = false;

            FragmentTransaction ft = fm.beginTransaction();

            // Removing the previous tagged fragment in the same transaction leaves at most one
            // such dialog in this FragmentManager.
            Fragment prev = fm.findFragmentByTag("MessageDialog");
            if (prev != null) {
                ft.remove(prev);
            }

            ft.add(this, "MessageDialog");
            // commit only schedules the transaction, so the dialog appears once the fragment
            // manager runs it. commit throws if the activity has already saved its state.
            ft.commit();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.message_dialog, null);
        // Views are bound before the content is set, and bindViews fills in the text only if it is
        // non-null at that moment.
        bindViews(rootView);

        // FEATURE_NO_TITLE must be requested before setContentView. The dialog fills the screen.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A transparent background, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The text is restored after bindViews, so the restored value reaches the view only in
        // onResume.
        if(savedInstanceState != null) {
            this.text = savedInstanceState.getString("text");
        }

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MessageDialog", "setting text to " + text);
        // Runs on every resume, so the view shows the current text; a null text leaves it empty.
        messageView.setText(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null text is not stored, so after recreation getString returns null.
        if(text != null) {
            outState.putString("text", text);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            text = savedInstanceState.getString("text");
        }
    }

    public interface OkListener {
        void onOk();
    }
}
