/*
 * Shows the four search filters kept in SessionState (keywords, industry categories, time period
 * and location) inside a parent FiltersFragment, each with its current value or an "any" text.
 * Tapping a section asks the parent to open that filter's page, and setupViews paints each section
 * from the session map. The parent's apply button and back both return to the JOBS screen with
 * search=true so JobSearchFragment reloads. The location filter is set to null in onResume and
 * applyFilters whenever location permission is missing or location is off. The reset button shows
 * only while some filter is non-null and, after confirmation, nulls them all.
 */
package com.caldatro.app.jobs;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the refine search fragment.
 */
public class RefineSearchFragment extends BaseFragment
{
	private TextView resetButton;
	private MainActivity activity;
	/**
	 * The parent fragment, cast in onCreate; this fragment must be nested inside a
	 * FiltersFragment.
	 */
	private FiltersFragment searchFragment;
	private AlertDialog dialog;
	private View rootView;
	private LinearLayout locationLayout;

	public static RefineSearchFragment newInstance()
	{
		return new RefineSearchFragment();
	}

	/**
	 * Returns to the job list with search=true like applyFilters, but without dropping the
	 * location filter.
	 */
	@Override
	protected void onBackPressed()
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("search", true);
		activity.showScreen(ScreenId.JOBS, bundle);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (MainActivity) this.getActivity();
		searchFragment = (FiltersFragment) this.getParentFragment();
	}

	@Override
	public @Nullable
	View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_refine_search, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		// Permission and location state are checked on each resume, so the location section hides
		// and its value is dropped when either is off.
		super.onResume();

		int resetButtonVisibility;

		if(AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
		{
			if (AppUtils.isLocationEnabled(activity))
				locationLayout.setVisibility(View.VISIBLE);
			else
			{
				SessionState.getInstance().getData().put(FiltersFragment.FilterPage.LOCATION, null);
				locationLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			SessionState.getInstance().getData().put(FiltersFragment.FilterPage.LOCATION, null);
			locationLayout.setVisibility(View.GONE);
		}

        Map<Object, Object> data = SessionState.getInstance().getData();
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        resetButtonVisibility = hasAnyFilter(data) ? View.VISIBLE : View.INVISIBLE;

        resetButton.setVisibility(resetButtonVisibility);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setupViews();
	}

	/**
	 * Attaches one click listener per section, sets up reset and apply, then paints each section
	 * from the session map.
	 */
	private void setupViews()
	{
		resetButton = rootView.findViewById(R.id.reset);

		View keywordLayout = rootView.findViewById(R.id.keywordsLinear);
		keywordLayout.setOnClickListener(v -> searchFragment.executeWithProgress(FiltersFragment.FilterPage.KEYWORDS));

		View industriesLayout = rootView.findViewById(R.id.industryLinear);
		industriesLayout.setOnClickListener(v -> searchFragment.executeWithProgress(FiltersFragment.FilterPage.CATEGORIES));

		View timeLayout = rootView.findViewById(R.id.timeLinear);
		timeLayout.setOnClickListener(v -> searchFragment.executeWithProgress(FiltersFragment.FilterPage.TIME_PERIOD));

		locationLayout = rootView.findViewById(R.id.locationLinear);
		locationLayout.setOnClickListener(v -> searchFragment.executeWithProgress(FiltersFragment.FilterPage.LOCATION));

		resetButton.setOnClickListener(v -> {
			View.OnClickListener yes = view1 -> {
				dialog.dismiss();
				clearFilters();
			};
			showConfirmDialog(getString(R.string.are_you_sure), getString(R.string.clear_all_set_filter),
					getString(R.string.clear_filters), getString(R.string.do_not_clear), yes);
		});

        int resetButtonVisibility;
        Map<Object, Object> data = SessionState.getInstance().getData();

        resetButtonVisibility = hasAnyFilter(data) ? View.VISIBLE : View.INVISIBLE;

        resetButton.setVisibility(resetButtonVisibility);

		// Closes the refine search fragment and applies selected filters to the search
		View view = searchFragment.getView();
		Button applyButton;
		if(view != null)
		{
			// The apply button belongs to the parent's layout, so it is wired only when the
			// parent's view already exists.
			applyButton = view.findViewById(R.id.applyButton);
			applyButton.setOnClickListener(v -> applyFilters());
		}

		//load values whenever the fragment is open
		for(Map.Entry<Object, Object> entry : data.entrySet())
		{
			FiltersFragment.FilterPage page = (FiltersFragment.FilterPage) entry.getKey();

			String value = "";
			if( entry.getValue() != null)
			{
				// page.index picks the section: 1 keywords, 2 industry, 3 time, 4 location,
				// matching getSectionImageAndTextIds and getSectionValueId.
				switch(page.index)
				{
					case 4:
						value = (String)  entry.getValue();
						break;
					case 3:
						HashMap<String, Calendar> date = (HashMap<String, Calendar>)  SessionState.getInstance().getData().get(FiltersFragment.FilterPage.TIME_PERIOD);

						if(date != null)
						{
							Calendar from = date.get("from");
							Calendar to = date.get("to");
							if(from != null && to != null)
							{
								// Shows the range as "from - to", each date in day, short month
								// and year form.
								String dateText = "dd MMM yyyy";
								value = DateFormatter.formatCalendar(from, dateText);
								value += " - ";
								value += DateFormatter.formatCalendar(to, dateText);
							}
						}
						break;
					case 2:
						// A category list [A, B] is shown as "A, B"; keywords on the next branch
						// also lose their commas.
						value = ((ArrayList) entry.getValue()).toString();
						value = value.substring(1, value.length() - 1);
						break;
					case 1:
						value = ((ArrayList) entry.getValue()).toString();
						value = value.substring(1, value.length() - 1).replaceAll(",", "");
						break;
					default:
						Log.e(ErrorReporter.getStepTag(), "Invalid section: " + page.index);
				}
			}

			for(int id : getSectionImageAndTextIds(page.index))
			{
				View textOrImage = rootView.findViewById(id);
				int imageColor = R.color.primaryColor;
				int textColor = R.color.primaryColor;

				// Empty sections are drawn grey and set ones in the primary color.
				if(value == null || value.isEmpty())
				{
					imageColor = R.color.passiveGrey;
					textColor = R.color.deepGrey;
				}

				if(textOrImage instanceof ImageView)
					((ImageView) textOrImage).setColorFilter(ContextCompat.getColor(activity, imageColor));
				else
					((TextView) textOrImage).setTextColor(ContextCompat.getColor(activity, textColor));
			}

			if(value == null || value.isEmpty())
				value = getString(R.string.any);

			TextView text = rootView.findViewById(getSectionValueId(page.index));
			text.setText(value);
		}
	}

	/**
	 * Sets every entry's value to null, keeping its key, and resets the views; the inner loop
	 * repaints all four sections for each entry. The nulled map is then handed back through
	 * setData.
	 */
	private void clearFilters()
	{
		resetButton.setVisibility(View.INVISIBLE);
		Map<Object, Object> data = SessionState.getInstance().getData();
		for(Map.Entry<Object, Object> entry : data.entrySet())
		{
			FiltersFragment.FilterPage key = (FiltersFragment.FilterPage) entry.getKey();
			data.put(key, null);

			for(int i = 1; i < 5; i++)
			{
				int id[] = getSectionImageAndTextIds(i);
				ImageView image = rootView.findViewById(id[0]);
				TextView text = rootView.findViewById(id[1]);
				TextView value = rootView.findViewById(getSectionValueId(i));
				resetSection(image, text, value, getString(R.string.any));
			}
		}

		SessionState.getInstance().clearData();
		SessionState.getInstance().setData(data);
	}

	/**
	 * Draws one section in its unset grey state with the given value text.
	 */
	private void resetSection( ImageView image, TextView text, TextView value, String valueText)
	{
		image.setColorFilter(ContextCompat.getColor(activity, R.color.passiveGrey));
		text.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
		value.setText(valueText);
	}

	private void applyFilters()
	{
		boolean hasPermission = AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean locationEnabled = AppUtils.isLocationEnabled(activity);
		// Location is dropped when its permission or service is unavailable, since
		// JobSearchFragment reads the last location when it builds the request.
		if(!hasPermission || !locationEnabled)
			SessionState.getInstance().getData().put(FiltersFragment.FilterPage.LOCATION, null);

		Bundle bundle = new Bundle();
		bundle.putBoolean("search", true);
		activity.showScreen(ScreenId.JOBS, bundle);
	}
	
	
	/**
	 * Returns {imageId, textId} for sections 1 to 4; any other index gives an empty array, so the
	 * painting loop in setupViews does nothing.
	 */
	private int[] getSectionImageAndTextIds(int viewId)
	{
		int[] element = new int[0];
		switch(viewId)
		{
			case 1:
				element = new int[]{R.id.keywordsImage, R.id.keywordsText};
				break;
			case 2:
				element = new int[]{R.id.industryImage, R.id.industryText};
				break;
			case 3:
				element =  new int[]{R.id.timeImage, R.id.timeText};
				break;
			case 4:
				element = new int[]{R.id.locationImage, R.id.locationText};
				break;
			default:
				Log.e(ErrorReporter.getStepTag(), "Invalid view id "+viewId);
		}
		return element;
	}

	/**
	 * Returns 0 for an index outside 1 to 4.
	 */
	private int getSectionValueId(int viewId)
	{
		int viewID = 0;
		switch(viewId)
		{
			case 1:
				viewID = R.id.keywordsValues;
				break;
			case 2:
				viewID = R.id.industryValues;
				break;
			case 3:
				viewID = R.id.timeValues;
				break;
			case 4:
				viewID = R.id.locationValues;
				break;
			default:
				Log.e(ErrorReporter.getStepTag(), "Invalid view id "+viewId);
		}
		return viewID;
	}

	private void showConfirmDialog(String title, String message, String positiveText, String negativeText, View.OnClickListener yesFunction)
	{
		// Any earlier dialog is dismissed first so the dialog field refers to the one on screen,
		// which both button handlers dismiss.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		// Closes the dialog without clearing the filters
		View.OnClickListener noFunction = v -> dialog.dismiss();
		CustomAlertDialog dialogBuilder = AppUtils.createTwoButtonDialog(activity, title, message, positiveText, negativeText, yesFunction, noFunction);
		AlertDialog alertDialog = dialogBuilder.createDialog();
		dialog = alertDialog;
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * True at the first non-null value; an empty map or one holding only nulls gives false.
	 */
	private boolean hasAnyFilter(Map<Object, Object> data)
    {
        for(Map.Entry<Object, Object> entry : data.entrySet())
            if(entry.getValue() != null)
                return true;
        return false;
    }
}
