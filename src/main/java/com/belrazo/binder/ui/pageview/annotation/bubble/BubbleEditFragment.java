/*
 * Speech-bubble editor screen: it reads the bubble's data from the "BubbleTagData" argument, shows
 * its text, style, shape and any recorded audio, lets the user cycle through six bubble shapes,
 * and on Done returns a new record under the same key as the activity result. The chosen shape is
 * tracked as bubbleIndex and mirrored into tagData.d. The keyboard hooks swap the style picker and
 * the voice area, so the picker is visible only while the keyboard is up.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.OutlinedEditText;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;

public class BubbleEditFragment extends BaseBubbleFragment implements View.OnClickListener {

    /**
     * Row 0 holds the shapes without audio and row 1 the same shapes with audio; both rows need
     * the same length because one index selects from either row.
     */
    public static final int[][] BUBBLE_BACKGROUNDS = new int[][]{
            new int[]{//No audio
                    R.drawable.speech_bubble_1_noaudio,
                    R.drawable.speech_bubble_2_noaudio,
                    R.drawable.speech_bubble_3_noaudio,
                    R.drawable.speech_bubble_4_noaudio,
                    R.drawable.speech_bubble_5_noaudio,
                    R.drawable.speech_bubble_6_noaudio
            },
            new int[]{//Has audio
                    R.drawable.speech_bubble_1,
                    R.drawable.speech_bubble_2,
                    R.drawable.speech_bubble_3,
                    R.drawable.speech_bubble_4,
                    R.drawable.speech_bubble_5,
                    R.drawable.speech_bubble_6
            }
    };

    private View rootView;

    /**
     * Index into either row of BUBBLE_BACKGROUNDS, kept in the range 0 to 5 by the wrap in
     * onClick.
     */
    private int bubbleIndex = 0;

    private ImageButton btnLeft, btnRight;

    private FrameLayout voiceTextLayout;
    private ResizeLinearLayout resizeLayout;

    private String initialText = "";

    @Override
    protected int getTitleRes() {
        return R.string.Speech_Bubble;
    }

    @Override
    protected void onKeyboardShown() {
        styleSelectView.setVisibility(View.VISIBLE);
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onKeyboardHidden() {
        styleSelectView.setVisibility(View.GONE);
        if (voiceTextLayout != null) {
            voiceTextLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads tagData from the arguments; the later lifecycle methods read tagData without checks,
     * so the argument has to be present.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        //inital the data
        if (getArguments() != null) {
            tagData = getArguments().getParcelable("BubbleTagData");
            bubbleIndex = tagData.d;
            initialText = tagData.f;
            audioPath = tagData.g;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds views and listeners, fills in the text and, when audio exists, its duration, then
     * applies the saved style; styleSelectView has to be found before applyStyle, which writes to
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bubble_edit, container, false);

        resizeLayout = (ResizeLinearLayout) rootView.findViewById(R.id.rll_root);
        if (resizeLayout != null) {
            resizeLayout.setOnResizeListener(this);
        }
        // record audio
        voiceTextLayout = (FrameLayout) rootView.findViewById(R.id.fl_voice_text);

        editText = (OutlinedEditText) rootView.findViewById(R.id.edt_bubble_text);
        audioPanel = (AudioRecorderPanel) rootView.findViewById(R.id.audio_rec_panel);
        if (audioPanel != null) {
            audioPanel.setOnEventListener(this);
            audioPanel.setVisibility(View.VISIBLE);
        }
        editText.setText(tagData.f);
        if (audioPath != null) {
            loadAudioDuration();
        }

        styleSelectView = (TextStyleSelectView) rootView.findViewById(R.id.textPanel);
        styleSelectView.setListener(this);

        applyStyle();

        return rootView;
    }

    /**
     * Wires the shape buttons and sets the shape drawable from the no-audio row using tagData.d;
     * the left button starts out selected.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnLeft = (ImageButton) view.findViewById(R.id.btn_left);
        if (btnLeft != null) {
            btnLeft.setOnClickListener(this);
            btnLeft.setSelected(true);
        }
        btnRight = (ImageButton) view.findViewById(R.id.btn_right);
        if (btnRight != null) {
            btnRight.setOnClickListener(this);
        }
        if (audioPath != null) {
            loadAudioDuration();
        }

        if (!TextUtils.isEmpty(tagData.f)) {
            editText.setText(tagData.f);
        }
        editText.setBackgroundResource(BUBBLE_BACKGROUNDS[0][tagData.d]);
    }

    /**
     * Focuses the text field and opens the keyboard after 500 ms; the getActivity check skips this
     * if the fragment has been detached by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (editText != null) {
            editText.requestFocus();

            new Handler().postDelayed(new Runnable() {

                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager keyboard = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(editText, 0);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_left_text: {
                onCancelClicked();
            }
            break;
            case R.id.btn_right_text: {// update the text to media.
                onDoneClicked();
            }
            break;
            case R.id.btn_left:
            case R.id.btn_right: {// previous or next bubble shape, wrapping round
                int count = BUBBLE_BACKGROUNDS[0].length;
                // Left adds count - 1, which is one step back modulo count: with count 6, index 0
                // becomes 5, and right from 5 becomes 0.
                bubbleIndex = (bubbleIndex + (id == R.id.btn_left ? count - 1 : 1)) % count;
                tagData.d = bubbleIndex;
                editText.setBackgroundResource(BUBBLE_BACKGROUNDS[0][bubbleIndex]);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Leaves without setting a result, after stopping any recording.
     */
    private void onCancelClicked() {
        stopRecording();
        finishActivity();
    }

    /**
     * Builds a fresh record rather than editing tagData: the bubble drawable comes from row 1 when
     * audioPath is set and from row 0 otherwise, so index 2 with audio gives speech_bubble_3.
     * Style fields are copied from tagData, data.a(tagData) is called, and the record is set on
     * the activity with RESULT_OK under "BubbleTagData" before it finishes.
     */
    private void onDoneClicked() {
        stopRecording();
        BubbleTagData data = new BubbleTagData(true);
        data.g = audioPath;
        data.b = audioPath != null;
        data.f = editText.getText().toString();
        data.c = BUBBLE_BACKGROUNDS[data.b ? 1 : 0][bubbleIndex];

        data.k = tagData.k;
        data.l = tagData.l;
        data.p = tagData.p;
        data.o = tagData.o;
        data.m = tagData.m;
        data.i = tagData.i;
        data.j = tagData.j;
        data.d = tagData.d;
        data.a(tagData);

        Intent intent = new Intent();
        intent.putExtra("BubbleTagData", (Parcelable) data);
        getActivity().setResult(Activity.RESULT_OK, intent);
        finishActivity();
    }

    protected void finishActivity() {
        getActivity().finish();
    }
}
