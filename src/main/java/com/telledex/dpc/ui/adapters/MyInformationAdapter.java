/*
 * Binds a list of heading and content pairs into RecyclerView rows, each with a plain heading and
 * a TextSwitcher that fades between old and new content. The adapter keeps the caller's list
 * reference and replaces it wholesale in setAndRefreshData, which forces a full rebind. On bind, a
 * switcher that has never shown text is filled without animation, while one already showing text
 * fades to the new value. Item ids are simply the row positions.
 */
package com.telledex.dpc.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telledex.dpc.R;
import com.telledex.dpc.common.model.InformationData;

import java.util.List;

public class MyInformationAdapter extends RecyclerView.Adapter<MyInformationAdapter.MyViewHolder> {
    private List<InformationData> mInformationDataList;

    public MyInformationAdapter(List<InformationData> informationDataList) {
        mInformationDataList = informationDataList;

        // Stable ids let RecyclerView match rows across notifyDataSetChanged. Because getItemId
        // returns the position, the row at index 3 always has id 3, whatever data it holds.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return mInformationDataList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        TextSwitcher textSwitcher = holder.mTextContent;
        TextView currentTextView = (TextView) textSwitcher.getCurrentView();
        // To prevent the animation of not shown or recreated ListItems, concerning the initial setText of the first visible textSwitcher
        if (currentTextView.getText().equals("")) {
            textSwitcher.setCurrentText(mInformationDataList.get(position).getContent());
        }
        else {
            textSwitcher.setText(mInformationDataList.get(position).getContent());
        }

        holder.mTextViewHeading.setText(mInformationDataList.get(position).getHeading());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ConstraintLayout constraintLayout = (ConstraintLayout) inflater.inflate(R.layout.information_item,
            parent, false);

        return new MyViewHolder(constraintLayout);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setAndRefreshData(List<InformationData> informationDataList) {
        // Only the reference is swapped. Edits the caller later makes to this same list are not
        // shown until another notify call.
        mInformationDataList = informationDataList;

        notifyDataSetChanged();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTextViewHeading;
        TextSwitcher mTextContent;

        MyViewHolder(View v) {
            super(v);

            mTextViewHeading = v.findViewById(R.id.textviewHeading);
            mTextContent = v.findViewById(R.id.textviewContent);

            // The factory and animations must be set before the first bind, because setText and
            // setCurrentText need the switcher's child views to exist.
            setupTextSwitcher();
        }

        private void setupTextSwitcher() {
            // The switcher calls this factory to create its two child TextViews. Each one fills
            // the parent so the fading views overlap exactly.
            mTextContent.setFactory(() -> {
                TextView myText = new TextView(mTextContent.getContext());

                myText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

                return myText;
            });

            Animation in = AnimationUtils.loadAnimation(mTextContent.getContext(),
                android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(mTextContent.getContext(),
                android.R.anim.fade_out);

            mTextContent.setInAnimation(in);
            mTextContent.setOutAnimation(out);
        }
    }
}
