/*
 * Feeds a RecyclerView with report summary rows from a list of ReportListActivity.ReportItem. Each
 * new holder inflates item_report, and each bind fills its five text fields. A tap on a row goes
 * to the OnReportClickListener given at construction, along with the item shown in that row.
 */
package com.example.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

    /**
     * The list is kept by reference, so changes the caller makes to it show after a notify call,
     * because getItemCount reads its size every time.
     */
    private List<ReportListActivity.ReportItem> reportList;
    /**
     * This may be null; rows then still get a click handler, but a tap does nothing.
     */
    private OnReportClickListener listener;

    public interface OnReportClickListener {
        void onReportClick(ReportListActivity.ReportItem report);
    }

    public ReportAdapter(List<ReportListActivity.ReportItem> reportList, OnReportClickListener listener) {
        this.reportList = reportList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        ReportListActivity.ReportItem item = reportList.get(position);
        holder.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        return reportList.size();
    }

    static class ReportViewHolder extends RecyclerView.ViewHolder {
        private TextView tvReportTitle;
        private TextView tvReportTime;
        private TextView tvAccuracy;
        private TextView tvTotalQuestions;
        private TextView tvDuration;

        /**
         * Looks up the five TextViews once per inflated row, so later binds of a recycled holder
         * skip the view-tree search.
         */
        public ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            tvReportTitle = itemView.findViewById(R.id.tv_report_title);
            tvReportTime = itemView.findViewById(R.id.tv_report_time);
            tvAccuracy = itemView.findViewById(R.id.tv_accuracy);
            tvTotalQuestions = itemView.findViewById(R.id.tv_total_questions);
            tvDuration = itemView.findViewById(R.id.tv_duration);
        }

        public void bind(ReportListActivity.ReportItem item, OnReportClickListener listener) {
            tvReportTitle.setText(item.getTitle());
            tvReportTime.setText(item.getTime());
            // The accuracy is shown as a percentage, e.g. 85 becomes 85%.
            tvAccuracy.setText(item.getAccuracy() + "%");
            // String.valueOf is needed because TextView.setText(int) treats an int as a string
            // resource ID rather than text to show.
            tvTotalQuestions.setText(String.valueOf(item.getTotalQuestions()));
            tvDuration.setText(item.getDuration());

            // 设置点击事件
            itemView.setOnClickListener(v -> {
                // Holders are recycled, so the handler is replaced on every bind to capture the
                // row's current item; otherwise a reused row would report the item it showed
                // before.
                if (listener != null) {
                    listener.onReportClick(item);
                }
            });
        }
    }
}
