/*
 * Binds performance entries to rows showing the target name, the time frame with due text, the
 * rank position and rank number, and progress as both a percentage and actual/target. The rank
 * entry shown for each row is the one at index getRankPosition in that entry's rank list.
 * calculatePercentage is static and uses no adapter state.
 */
package org.aldevan.taro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.dtos.performance.PerformanceDto;
import org.aldevan.taro.dtos.performance.RankDto;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class PerformanceAdapter<T extends PerformanceDto> extends ArrayAdapter<T> {

    private int mResourceId;
    private Context mContext;
    private List<T> mPerformanceDtos;

    public PerformanceAdapter(Context context, List<T> performanceDtos) {
        // Defaults to the performance_row_view layout.
        this(context, R.layout.performance_row_view, performanceDtos);
    }

    public PerformanceAdapter(Context context, int resourceId, List<T> performanceDtos) {
        super(context, resourceId, performanceDtos);
        mResourceId = resourceId;
        mContext = context;
        mPerformanceDtos = performanceDtos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view;
        // Inflates only when there is no recycled row; every field is rewritten below, so a reused
        // row keeps no old values.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mResourceId, parent, false);
        }

        TextView performanceName = (TextView) row.findViewById(R.id.performanceName);
        TextView timeLeft = (TextView) row.findViewById(R.id.timeLeft);
        TextView rank = (TextView) row.findViewById(R.id.rank);
        TextView rankOverview = (TextView) row.findViewById(R.id.overviewRank);
        TextView progressPercentage = (TextView) row.findViewById(R.id.percentageProgress);
        TextView progressActualVsTarget = (TextView) row.findViewById(R.id.progress);

        PerformanceDto performanceDto = mPerformanceDtos.get(position);
        // getRankPosition serves as a list index, so it must be within the rank list's bounds; the
        // same number is also shown as the rank text.
        RankDto rankDto = performanceDto.getRank().get(performanceDto.getRankPosition());

        performanceName.setText(performanceDto.getTargetName());
        timeLeft.setText(buildDueTimeString(performanceDto));
        rank.setText(String.valueOf(performanceDto.getRankPosition()));
        rankOverview.setText(String.valueOf(rankDto.getRankNumber()));
        progressPercentage.setText(calculatePercentage(rankDto.getActualValue(),
                rankDto.getTargetValue()));
        progressActualVsTarget.setText(rankDto.getActualValue() +
                "/" + rankDto.getTargetValue());

        RobotoFontsUtil.setRobotoFont(performanceName, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(timeLeft, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(rank, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(rankOverview, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(progressPercentage, RobotoFonts.ROBOTO_BOLD);
        RobotoFontsUtil.setRobotoFont(progressActualVsTarget, RobotoFonts.ROBOTO_REGULAR);

        return row;
    }

    private String buildDueTimeString(PerformanceDto performanceDto) {
        return performanceDto.getTimeFrame() + ", " + performanceDto.getDueString();
    }


    /**
     * Computes actual / target * 100 in float and drops everything from the last '.', truncating:
     * 1 of 4 gives "25.0", shown as "25%". A zero or negative target yields just "%".
     */
    public static String calculatePercentage(int actualValue, int targetValue) {
        StringBuilder percentageBuilder = new StringBuilder();
        if(targetValue > 0) {
            String percentage = String.valueOf(((float) actualValue / targetValue) * 100);
            char c = ".".charAt(0);
            percentage = percentage.substring(0, percentage.lastIndexOf(c));
            percentageBuilder.append(percentage).append("%");
        } else {
            percentageBuilder.append("%");
        }

        return percentageBuilder.toString();
    }

}
