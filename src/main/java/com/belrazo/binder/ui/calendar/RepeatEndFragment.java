/*
 * Lets the user choose how a repeat rule ends: never, or on a date. onCreate unwraps the
 * RepeatRule from the "RepeatEntity" argument and sets endCalendar to the last millisecond of the
 * meet's start day. Taps on the options and dates from the picker change that rule in place, and
 * confirm wraps it back under the same key as the activity's OK result. Cancel closes the activity
 * without setting a result. The picker cannot go earlier than endCalendar, and onResume hooks this
 * fragment back onto a picker still found by its tag.
 */
package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.parceler.Parcels;

public class RepeatEndFragment extends BaseFragment2 implements View.OnClickListener, ActionBarListenerProvider, DatePickerDialog.OnDateSetListener {
    public static String datePattern = "yyyy-MM-dd";
    /**
     * The same tag is used to show the picker and to find it again in onResume.
     */
    private final String datePickerTag = "Datepickerdialog";
    private TextView dateText;
    private RelativeLayout neverLayout;
    private RelativeLayout onDateLayout;
    private ImageView neverSelectIcon;
    private ImageView onDateSelectIcon;
    private RepeatRule repeatRule;
    /**
     * This is 23:59:59.999 on the meet's start day. It serves as the default end date and as the
     * earliest date the picker allows.
     */
    private Calendar endCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments are read without checks, so the fragment must be created with an
        // arguments bundle holding "RepeatEntity" and "extra_schedule_meet_start_time".
        repeatRule = Parcels.unwrap(super.getArguments().getParcelable("RepeatEntity"));
        endCalendar = new GregorianCalendar();
        endCalendar.setTimeInMillis(super.getArguments().getLong("extra_schedule_meet_start_time"));
        // Moving to the end of the day makes the default end date the last millisecond of the
        // start day, matching what onDateSet stores for a picked day.
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repeat_end, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // Only title and button texts are set here; taps are handled in onClick by the
        // btn_left_text and btn_right_text ids.
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.End_Repeat);
                actionBarView.setLeftText(R.string.Cancel);
                actionBarView.setRightBoldText(R.string.Confirm);
            }
        };
    }

    private void initViews(View view) {
        neverLayout = (RelativeLayout) view.findViewById(R.id.never_layout);
        neverLayout.setOnClickListener(this);
        onDateLayout = (RelativeLayout) view.findViewById(R.id.on_date_layout);
        onDateLayout.setOnClickListener(this);
        dateText = (TextView) view.findViewById(R.id.date_tv);
        dateText.setOnClickListener(this);
        neverSelectIcon = (ImageView) view.findViewById(R.id.never_select_iv);
        onDateSelectIcon = (ImageView) view.findViewById(R.id.on_date_select_iv);
        // The rule's current end type sets up the icons and date line. A value matching neither
        // end constant changes no visibility.
        selectEndType(repeatRule.getEndType());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            close();
        } else if (R.id.btn_right_text == id) {
            confirm();
        } else if (R.id.never_layout == id) {
            selectEndType(RepeatRule.END_NEVER);
        } else if (R.id.on_date_layout == id) {
            selectEndType(RepeatRule.END_ON_DATE);
        } else if (R.id.date_tv == id) {
            showDatePicker();
        }
    }

    private void selectEndType(int endType) {
        // The type is written into the rule before the views change, so confirm returns whichever
        // option was tapped last.
        repeatRule.setEndType(endType);
        if (endType == RepeatRule.END_NEVER) {
            neverSelectIcon.setVisibility(View.VISIBLE);
            onDateSelectIcon.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else if (endType == RepeatRule.END_ON_DATE) {
            neverSelectIcon.setVisibility(View.GONE);
            onDateSelectIcon.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            // An existing end date is kept. Otherwise the default end-of-start-day date is shown
            // and also stored, so confirm returns a date even if the picker is never opened.
            if (repeatRule != null && repeatRule.getEndDate() != null) {
                showDate(repeatRule.getEndDate());
            } else {
                Date date = endCalendar.getTime();
                showDate(date);
                repeatRule.setEndDate(date);
            }
        }
    }

    private void close() {
        ActivityUtils.closeActivity(getActivity());
    }

    /**
     * With a null rule nothing is set; closing the screen is left to ActivityUtils.
     */
    private void confirm() {
        if (repeatRule != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", Parcels.wrap(repeatRule));
            intent.putExtras(bundle);
            ActivityUtils.setActivityResult(getActivity(), Activity.RESULT_OK, intent);
        }
    }

    private void showDatePicker() {
        // The picker opens on today's date, while setMinDate keeps days before the meet's start
        // day from being chosen.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        dpd.setMinDate(endCalendar);
        dpd.show(getActivity().getFragmentManager(), datePickerTag);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, the same as the picker's monthOfYear. The time is set to
        // 23:59:59.999 so a picked day is stored the same way as the default.
        calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        showDate(calendar.getTime());
        if (repeatRule != null) {
            repeatRule.setEndDate(calendar.getTime());
        }
    }

    private void showDate(Date date) {
        // A new formatter is built on each call, using the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        String fromTo = sdf.format(date);
        dateText.setText(fromTo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A picker shown earlier may still be in the fragment manager, for example after the
        // activity is recreated; this makes its date callback reach this fragment again.
        DatePickerDialog dpd = (DatePickerDialog) getActivity()
                .getFragmentManager()
                .findFragmentByTag(datePickerTag);
        if (dpd != null) {
            dpd.setOnDateSetListener(this);
        }
    }
}
