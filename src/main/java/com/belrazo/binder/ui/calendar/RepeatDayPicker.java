/*
 * Builds its screen in code: a radio group picks the frequency, a seven-column grid shows the days
 * that frequency allows, and Done packs the rule into the activity result. The rule read in
 * onCreate is the one state all three edit. The radio listener resets the rule's days and refills
 * the grid through showDays, grid taps toggle DayItem objects, and finishWithRule copies the
 * toggled values back into the rule.
 */
package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.KeyboardUtils;

import org.parceler.Parcels;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks how a meet repeats: daily, weekly on chosen weekdays, monthly on chosen days of the
 * month, or yearly. It gets the current rule as "RepeatEntity" and returns the edited rule
 * under the same key.
 */
public class RepeatDayPicker extends Fragment {

    /**
     * A day that can be picked; title is what the cell shows.
     */
    public static class DayItem {
        public final String title;
        public final String value;
        /**
         * The only field that changes: grid taps flip it, and finishWithRule collects the values
         * whose flag is set.
         */
        public boolean selected;

        DayItem(String title, String value, boolean selected) {
            this.title = title;
            this.value = value;
            this.selected = selected;
        }
    }

    /**
     * RepeatRule's values as RruleConverter reads them, one step apart from their names:
     * FREQ_WEEKLY repeats daily, FREQ_MONTHLY weekly, FREQ_YEARLY monthly (FREQ_DAILY not at all).
     */
    private static final int[] FREQUENCIES = {RepeatRule.FREQ_WEEKLY, RepeatRule.FREQ_MONTHLY,
            RepeatRule.FREQ_YEARLY};
    private static final String[] FREQUENCY_NAMES = {"Daily", "Weekly", "Monthly"};

    private RepeatRule rule;
    private MonthAdapter dayAdapter;
    private GridView dayGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.getParcelable("RepeatEntity") != null) {
            rule = Parcels.unwrap(args.getParcelable("RepeatEntity"));
        }
        if (rule == null) {
            // Without a rule the screen starts on FREQ_MONTHLY, the second entry, labelled
            // "Weekly", with END_NEVER.
            rule = new RepeatRule(RepeatRule.FREQ_MONTHLY, RepeatRule.END_NEVER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        RadioGroup frequencies = new RadioGroup(getContext());
        for (int i = 0; i < FREQUENCIES.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids 1 to 3 are the array index plus one, so the listener can map checkedId back into
            // FREQUENCIES. The listener is attached after this loop, so checking the current
            // frequency here leaves the rule's days untouched.
            button.setId(i + 1);
            button.setText(FREQUENCY_NAMES[i]);
            frequencies.addView(button);
            if (FREQUENCIES[i] == rule.getFreqType()) {
                button.setChecked(true);
            }
        }
        frequencies.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                rule.setFreqType(FREQUENCIES[checkedId - 1]);
                // Weekday values and day-of-month values cannot mix, so switching frequency starts
                // with no days chosen.
                rule.setSelectDays(new ArrayList<String>());
                showDays();
            }
        });
        root.addView(frequencies);

        dayGrid = new GridView(getContext());
        dayGrid.setNumColumns(7);
        // Each cell is an eighth of the screen width, so 1080 px gives 135 per cell and seven
        // columns take 945 px.
        int cell = getResources().getDisplayMetrics().widthPixels / 8;
        dayAdapter = new MonthAdapter(getContext(), cell);
        dayGrid.setAdapter(dayAdapter);
        dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DayItem item = dayAdapter.getItem(position);
                // The toggle changes only the DayItem; the rule learns of it in finishWithRule, so
                // a frequency switch before Done discards these taps.
                item.selected = !item.selected;
                dayAdapter.notifyDataSetChanged();
            }
        });
        root.addView(dayGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button done = new Button(getContext());
        done.setText(R.string.Done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithRule();
            }
        });
        root.addView(done);
        showDays();
        return root;
    }

    /**
     * Weekdays for a weekly rule, the days of the month for a monthly one, none otherwise.
     */
    static List<DayItem> daysFor(RepeatRule rule) {
        List<String> chosen = rule.getSelectDays() != null ? rule.getSelectDays() : new ArrayList<String>();
        List<DayItem> days = new ArrayList<>();
        if (rule.getFreqType() == RepeatRule.FREQ_MONTHLY) {
            // getShortWeekdays is indexed by the Calendar day constants 1 to 7, starting with
            // Sunday, which is why the loop starts at 1.
            String[] names = new DateFormatSymbols().getShortWeekdays();
            for (int d = 1; d <= 7; d++) {
                String value = KeyboardUtils.getWeekdayString(d);
                days.add(new DayItem(names[d], value, chosen.contains(value)));
            }
        } else if (rule.getFreqType() == RepeatRule.FREQ_YEARLY) {
            // All 31 days are offered for every month.
            for (int d = 1; d <= 31; d++) {
                String value = String.valueOf(d);
                days.add(new DayItem(value, value, chosen.contains(value)));
            }
        }
        return days;
    }

    private void showDays() {
        List<DayItem> days = daysFor(rule);
        dayAdapter.clear();
        dayAdapter.addAll(days);
        dayAdapter.notifyDataSetChanged();
        // Rules with no days to pick, such as the one labelled "Daily" (FREQ_WEEKLY), hide the
        // grid instead of showing it empty.
        dayGrid.setVisibility(days.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void finishWithRule() {
        List<String> selected = new ArrayList<>();
        // Values are collected in grid order, so weekdays come out from Sunday onward and month
        // days in ascending order, whatever order they were tapped in.
        for (int i = 0; i < dayAdapter.getCount(); i++) {
            DayItem item = dayAdapter.getItem(i);
            if (item.selected) {
                selected.add(item.value);
            }
        }
        rule.setSelectDays(selected);
        Intent data = new Intent();
        // Wrapped under the key it was read from, so the caller unwraps it the same way; if there
        // is no activity, no result is set.
        data.putExtra("RepeatEntity", Parcels.wrap(rule));
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
