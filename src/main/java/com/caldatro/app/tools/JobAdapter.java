/*
 * Binds a list of JobModel entries to RecyclerView rows. onBindViewHolder switches on the job's
 * consent category. ACTION_REQUIRED rows show a type icon, an unread dot and a prompt message.
 * Other rows show the agency logo, distance, date range, type label and status badge. All rows
 * then get title, identifier, pay text and a time text chosen by category. Binding position 0 or
 * the last position fires the first/last-item listeners, which must be set before rows are bound.
 * Row clicks go through the view holder to the optional click listener.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.monarch.workerapp.R;

import java.util.List;
import java.util.Locale;

public class JobAdapter extends RecyclerView.Adapter<JobAdapter.JobViewHolder> {
    /**
     * Used for colors, strings and drawables, and its runtime type decides which activity
     * getJobDistance is called with.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy, so addJobs and clearJobs also change the caller's
     * list.
     */
    private List<JobModel> jobs;
    private int layoutResId;

    private OnItemClickListener onItemClickListener;
    private OnFirstItemListener onFirstItemListener;
    private OnLastItemListener onLastItemListener;

    public JobAdapter(Context context, List<JobModel> data, int resource) {
        inflater = LayoutInflater.from(context);
        jobs = data;
        layoutResId = resource;
        this.context = context;
    }

    /**
     * Active rows use deep grey for the main text and passive grey for the instance and time
     * labels; it is only applied to AWAITING_RESPONSE rows.
     */
    private void setActiveColors(View itemView) {
        int textColor = ContextCompat.getColor(context, R.color.deepGrey);
        int labelColor = ContextCompat.getColor(context, R.color.passiveGrey);

        TextView tempView = itemView.findViewById(R.id.date);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.location);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.jobName);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.companyName);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.payRate);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.job_instance);
        tempView.setTextColor(labelColor);

        tempView = itemView.findViewById(R.id.timeRemaining);
        tempView.setTextColor(labelColor);
    }

    /**
     * Picks the prompt shown on action-required rows; a REJECTED application shows the same
     * cancelled text as a CANCELLED assignment. An unknown type is logged and gives an empty
     * string.
     */
    private String getInstanceMessage(JobModel job) {
        String instanceMessage = "";

        switch (job.getJobType()) {
            case JOB_ADVERT:
                instanceMessage = context.getString(R.string.are_you_interested_in_this_job);
                break;
            case JOB_OFFER:
                instanceMessage = context.getString(R.string.you_have_job_offer);
                break;
            case JOB_ASSIGNMENT:
                if (job.getStatus().equals("CANCELLED")) {
                    instanceMessage = context.getString(R.string.this_job_has_been_canceled);
                } else {
                    instanceMessage = context.getString(R.string.you_have_been_assigned_this_job);
                }
                break;
            case JOB_APPLICATION:
                if (job.getStatus().equals("REJECTED")) {
                    instanceMessage = context.getString(R.string.this_job_has_been_canceled);
                } else {
                    instanceMessage = context.getString(R.string.you_have_been_accepted_this_job);
                }
                break;
            default:
                Log.e(ErrorReporter.getStepTag(), "Unexpected job instance: "  + job.getJobType());
                break;
        }

        return instanceMessage;
    }

    /**
     * Greys out the main fields for HISTORY rows; unlike setActiveColors, it leaves the
     * job_instance label alone.
     */
    private void setPassiveColors(View itemView) {
        int textColor = ContextCompat.getColor(context, R.color.passiveGrey);

        TextView tempView = itemView.findViewById(R.id.date);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.location);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.jobName);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.companyName);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.payRate);
        tempView.setTextColor(textColor);

        tempView = itemView.findViewById(R.id.timeRemaining);
        tempView.setTextColor(textColor);
    }

    /**
     * Builds "currency + rate + '/' + first letter of the instance, lowercased", e.g. currency
     * "£", rate 12.5f and instance "Hour" give "£12.5/h". An empty instance gives an empty string,
     * and the currency alone is never shown.
     */
    private String getJobReference(JobModel job) {
        String jobSubTitle = "";
        String currency = job.getCurrency();
        float payRate = job.getPayRate();

        if (!job.getJobInstance().isEmpty()) {
            currency += (payRate + "/" +
                    job.getJobInstance().substring(
                            0,
                            1
                    ).toLowerCase(Locale.ROOT));
            jobSubTitle = currency;
        }

        return jobSubTitle;
    }

    /**
     * Assignments and applications swap to the cancelled icon on CANCELLED or REJECTED status;
     * applications and unknown types otherwise fall back to the unavailable-logo icon.
     */
    private int getJobIcon(JobModel job) {
        switch (job.getJobType()) {
            case JOB_ADVERT:
                return R.drawable.job_advert;
            case JOB_OFFER:
                return R.drawable.job_offer;
            case JOB_ASSIGNMENT:
                if (job.getStatus().equals("CANCELLED")) {
                    return R.drawable.job_canceled;
                }
                return R.drawable.job_assignment;
            case JOB_APPLICATION:
                if (job.getStatus().equals("REJECTED")) {
                    return R.drawable.job_canceled;
                }
                return R.drawable.ic20_agency_logo_unavailable;
            default:
                return R.drawable.ic20_agency_logo_unavailable;
        }
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        JobModel job = jobs.get(position);

        // ACTION_REQUIRED rows skip logo, distance, date and status, so those views keep whatever
        // a recycled row last showed.
        if (job.getConsent() == JobModel.ListCategory.ACTION_REQUIRED) {
            holder.logo.setImageResource(getJobIcon(job));

            if (!job.getRead()) {
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.GONE);
            }

            holder.jobInstance.setText(getInstanceMessage(job));
        } else {
            // The reference field holds the logo as base64 and is decoded on every bind; with no
            // reference, the placeholder icon is shown.
            String logo = job.getReference();

            if (logo != null) {
                Bitmap logoInBitmap = AppUtils.decodeBase64Bitmap(logo);
                holder.logo.setImageBitmap(logoInBitmap);
            } else {
                holder.logo.setImageResource(R.drawable.ic20_agency_logo_unavailable);
            }

            // Distance is only filled in when the adapter was built with one of these two
            // activities; any other context leaves the view untouched.
            if (context instanceof MainActivity) {
                holder.location.setText(AppUtils.getJobDistance((MainActivity) context, job));
            } else if (context instanceof PublicActivity) {
                holder.location.setText(AppUtils.getJobDistance((PublicActivity) context, job));
            }

            holder.date.setText(AppUtils.formatDateRange(job));

            String instance = "";

            // Openings show no type label, and every other type shows its label text.
            if (job.getJobType() != JobModel.JobType.JOB_OPENING) {
                instance = job.getJobType().getLabel();
            }

            holder.jobInstance.setText(instance);

            String jobStatus = AppUtils.getJobStatusText(context, job);
            holder.status.setText(jobStatus);

            // Background styling is applied only when there is a status text; an empty status
            // keeps the view's existing background.
            if (!jobStatus.isEmpty()) {
                AppUtils.applyStatusBackground(context, holder.status, jobStatus);
            }
        }

        holder.jobName.setText(job.getTitle());
        holder.companyName.setText(AppUtils.getJobIdentifier(job));
        holder.payRate.setText(getJobReference(job));

        String expiryMessage = "";

        // Standard rows count down to expiry and get a colored badge; the others show the time
        // since modification or, for history, since creation.
        switch (job.getConsent()) {
            case STANDARD:
                expiryMessage = AppUtils.formatExpiresIn(job);
                setDaysLeftBackground(holder.timeRemaining, expiryMessage);
                break;
            case ACTION_REQUIRED:
                expiryMessage = AppUtils.formatTimeAgo(job.getModifiedDate());
                break;
            case AWAITING_RESPONSE:
                expiryMessage = AppUtils.formatTimeAgo(job.getModifiedDate());
                setActiveColors(holder.itemView);
                break;
            case HISTORY:
                expiryMessage = AppUtils.formatTimeAgo(job.getCreatedDate());
                setPassiveColors(holder.itemView);
                break;
        }

        holder.timeRemaining.setText(expiryMessage);

        // With a single job only onFirstItem fires, because position 0 takes the first branch. The
        // listeners fire on every bind of those positions, including re-binds while scrolling.
        if (position == 0) {
            onFirstItemListener.onFirstItem(position);
        } else if (position == (jobs.size() - 1)) {
            onLastItemListener.onLastItem(position);
        }
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(layoutResId, parent, false);

        return new JobViewHolder(view);
    }

    public void addJobs(List<JobModel> jobs) {
        // A full data-set change is sent because the appended rows could shift listener-triggering
        // positions; no range notification is used.
        this.jobs.addAll(jobs);
        this.notifyDataSetChanged();
    }

    public void clearJobs() {
        // The size is captured before clear so the removal notice covers every row that was there.
        int size = jobs.size();
        jobs.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void setOnFirstItemListener(OnFirstItemListener listener) {
        onFirstItemListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnLastItemListener(OnLastItemListener listener) {
        onLastItemListener = listener;
    }

    /**
     * Example: if parseDigits yields 3, the badge is red; 4 to 7 give yellow; 8 or more give
     * green. A null or empty text leaves the background unchanged.
     */
    private void setDaysLeftBackground(TextView view, String daysLeft) {
        if (daysLeft != null && !daysLeft.isEmpty()) {
            int days = AppUtils.parseDigits(daysLeft);

            if (days < 4) {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_red));
            } else if (days < 8) {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_yellow));
            } else {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_days_left_green));
            }
        }
    }

    public interface OnFirstItemListener {
        void onFirstItem(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnLastItemListener {
        void onLastItem(int position);
    }

    /**
     * Caches the row's views once per inflated layout, so binding avoids repeated lookups; it is
     * an inner class so clicks can reach the adapter's listener.
     */
    public class JobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView logo;
        private ImageView indicator;
        private TextView jobName;
        private TextView companyName;
        private TextView payRate;
        private TextView date;
        private TextView location;
        private TextView timeRemaining;
        private TextView status;
        private TextView jobInstance;

        JobViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            indicator = itemView.findViewById(R.id.indicator);
            jobName = itemView.findViewById(R.id.jobName);
            companyName = itemView.findViewById(R.id.companyName);
            payRate = itemView.findViewById(R.id.payRate);
            date = itemView.findViewById(R.id.date);
            location = itemView.findViewById(R.id.location);
            timeRemaining = itemView.findViewById(R.id.timeRemaining);
            status = itemView.findViewById(R.id.status);
            jobInstance = itemView.findViewById(R.id.job_instance);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row was removed
                // before the click was handled.
                onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
