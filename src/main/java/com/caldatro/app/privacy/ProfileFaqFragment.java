/*
 * Shows a fixed set of frequently asked questions as an expandable list, with one group per
 * question and its answer as the single child. The questions and answers arrays are paired by
 * index, and the inner adapter reads both through the fragment's fields. onCreateView inflates the
 * layout and finds the list; the adapter is attached later, in onActivityCreated, once that field
 * is set. The host activity, cast in onCreate, supplies the inflater service and the colour lookup
 * the adapter uses.
 */
package com.caldatro.app.privacy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;

public class ProfileFaqFragment extends BaseFragment {

    /**
     * Cast from getActivity in onCreate; the adapter uses it for inflating rows and resolving the
     * icon tint, so it must be set before any row is drawn.
     */
    private MainActivity activity;
    /**
     * Group labels; entry i pairs with answers[i], so both arrays must keep the same order.
     */
    private String[] questions = {
            "Does the app track my every movement?",
            "I forgot my smartphone.",
            "I don\u2019t have a network at work.",
            "Who do I contact about what?",
            "Is ShiftLink my new employer?",
            "How does ShiftLink affect my privacy?"
    };
    /**
     * Child text, one per question. A \n inside an entry breaks that answer into paragraphs within
     * a single TextView.
     */
    private String[] answers = {
            "No. We don't track location outside of checked in and out time when you are working " +
                    "as part of our verification process. Even when we receive possible late alerts" +
                    " your exact location is not identified or shared.",
            "The app is available for iPhones and Android. If you\u2019re a Windows user, or have " +
                    "forgotten your smartphone device, you can use the web portal from your browser" +
                    " by typing https://app.shiftlink.example/ and logging in with the username and " +
                    "password you\u2019ve set.",
            "Even without internet connection, the app still allows you to check in and out " +
                    "with it. Afterwards, it will automatically sync with our server whenever a " +
                    "network connection has been established.",
            "For queries related to the app usage, sign-in and registrations, please contact" +
                    " ShiftLink. For queries related to jobs and payment, please contact your " +
                    "agency directly.",
            "ShiftLink is a software service provided to agencies. You are still on an assignment " +
                    "via your agency who registered you on ShiftLink.",
            "With the power of technology that\u2019s in our hands every day, companies need to take " +
                    "responsibility for how they use our data. ShiftLink, as a provider of " +
                    "technology, is in a strong position to influence how agencies manage their " +
                    "workforce and we take our role in protecting the worker very seriously.\n" +
                    "When you download the ShiftLink app you\u2019re entering into an agreement " +
                    "directly with us to provide certain data on your behalf to your agency. In " +
                    "this same agreement we commit to protect your privacy and adhere to relevant " +
                    "data protection laws. Our first responsibility is to you, the worker, in how " +
                    "we use the data we collect from the app.\n" +
                    "When it comes to the specifics of location services, ShiftLink only shares " +
                    "your location with your agency when you check in for work to verify you\u2019re on" +
                    " your assignment\u2019s premises, while you\u2019re working and when you check out. At " +
                    "other times, ShiftLink does not store your location. Up to an hour prior to " +
                    "the start of an assignment, ShiftLink checks to see if your location is " +
                    "within a specific radius to the place of work. We do not store, share or " +
                    "otherwise identify this exact location with anyone.\n" +
                    "ShiftLink also needs access to your storage/SD card \u2013 this is used to " +
                    "temporarily store the photo taken upon check-in and check-out before it is " +
                    "uploaded for verification.\n" +
                    "We do not access any other data stored on your phone/SD card."
    };
    /**
     * Assigned in onCreateView and given its adapter in onActivityCreated.
     */
    private ExpandableListView faqList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so faqList is already set here.
        faqList.setAdapter(new FaqAdapter());
    }

    @Override
    protected void onBackPressed() {
        // Back removes the fragment registered under this tag rather than navigating by screen id.
        removeFragment("PROFILE_ABOUT");
    }

    @Override
    public void onRefreshFailed() { }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_faq, container, false);
        
        faqList = view.findViewById(R.id.profileFAQList);

        view.findViewById(R.id.profileFAQBackButton).setOnClickListener(v -> onBackPressed());

        return view;
    }

    /**
     * Adapter with no backing item objects: rows are drawn straight from the two arrays by
     * position, which is why getGroup and getChild return null and child ids are zero.
     */
    public class FaqAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View childView = convertView;
            // Reuses a recycled row when one is passed in, otherwise inflates a new one with no
            // parent.
            if (childView == null){
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                childView = inflater.inflate(R.layout.faq_child_view, null);
            }

            TextView childText = childView.findViewById(R.id.profileFAQChildText);
            // The group position picks the answer; childPosition is ignored because each group has
            // exactly one child.
            childText.setText(answers[groupPosition]);

            return childView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every question has exactly one answer row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // The group count comes from questions, so answers needs at least as many entries or
            // getChildView indexes past its end.
            return questions.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The position doubles as the id; hasStableIds returning false tells the list not to
            // rely on ids across data changes.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            View groupView = convertView;
            if (groupView == null){
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                groupView = inflater.inflate(R.layout.faq_group_view, null);
            }

            TextView groupLabel = groupView.findViewById(R.id.profileFAQGroupText);
            ImageView expandGroup = groupView.findViewById(R.id.profileFAQGroupIcon);

            groupLabel.setText(questions[groupPosition]);
            // The icon is set on every bind because a recycled row may carry the other state:
            // minus when expanded, the add drawable when collapsed.
            expandGroup.setImageResource(isExpanded? R.drawable.ic20_minus : R.drawable.ic20_dashboard_add_shift_unpressed);
            expandGroup.setColorFilter(ContextCompat.getColor(activity, R.color.secondaryColor));

            return groupView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers are for display only, so tapping one does nothing.
            return false;
        }
    }
}
