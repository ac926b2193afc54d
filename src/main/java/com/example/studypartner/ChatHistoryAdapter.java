/*
 * Turns the activity's shared message list into rows, each showing either the user bubble or the
 * AI bubble depending on isUser, with the timestamp view always hidden. It holds the list by
 * reference rather than a copy, so the activity's in-place changes appear once it calls
 * notifyDataSetChanged. Each inflated row gets a ChatViewHolder that looks up its child views
 * once.
 */
package com.example.studypartner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.base.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ChatViewHolder> {
    /**
     * Same instance the activity fills and clears; getItemCount reads its size on every layout.
     */
    private List<ChatHistoryActivity.ChatMessage> chatMessages;
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    public ChatHistoryAdapter(List<ChatHistoryActivity.ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        // Because the layout manager is reversed, position 0 is drawn at the bottom of the screen.
        ChatHistoryActivity.ChatMessage message = chatMessages.get(position);

        // Both containers are set on every bind because holders are recycled; setting only one
        // could leave a reused row showing both bubbles.
        if (message.isUser()) {
            // 显示用户消息
            holder.llUserMessage.setVisibility(View.VISIBLE);
            holder.llAiMessage.setVisibility(View.GONE);
            holder.tvUserMessage.setText(message.getContent());
        } else {
            // 显示AI消息
            holder.llUserMessage.setVisibility(View.GONE);
            holder.llAiMessage.setVisibility(View.VISIBLE);
            holder.tvAiMessage.setText(message.getContent());
        }

        // 始终隐藏时间戳
        holder.tvTimestamp.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    private String formatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) return "";

        try {
            Date date = inputFormat.parse(timestamp);
            return date != null ? outputFormat.format(date) : "";
        } catch (ParseException e) {
            return timestamp;
        }
    }

    /**
     * Caches the child views once per inflated row, so binding does not repeat findViewById.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llUserMessage, llAiMessage;
        TextView tvUserMessage, tvAiMessage, tvTimestamp;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            llUserMessage = itemView.findViewById(R.id.llUserMessage);
            llAiMessage = itemView.findViewById(R.id.llAiMessage);
            tvUserMessage = itemView.findViewById(R.id.tvUserMessage);
            tvAiMessage = itemView.findViewById(R.id.tvAiMessage);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
        }
    }
}
