/*
 * Loads performance targets and indicators from two helper-backed tables into DTOs, saves incoming
 * models into them, and reads the last sync value from shared preferences. Each load opens a
 * readable database and walks the main cursor. For every row it builds a rank builder over that
 * same database, so rank rows for the row's target name are queried while the outer cursor is
 * still open. buildPerformanceDto turns a row plus its rank list into a PerformanceDto, passing
 * the end time through DueDateLogic. The target and indicator paths differ only in helper, rank
 * builder and wrapper DTO.
 */
package org.aldevan.taro.dao;

import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.IndicatorSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.TargetSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.dtos.performance.IndicatorDto;
import org.aldevan.taro.dtos.performance.PerformanceDto;
import org.aldevan.taro.dtos.performance.RankDto;
import org.aldevan.taro.dtos.performance.TargetDto;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.logic.DueDateLogic;
import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.TargetModel;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Performance data access object. Contains methods to get targets and indicators from local storage.
 */
public class PerformanceDao {

    /**
     * Returns the stored "performanceSync" preference, or an empty string when it has never been
     * written.
     */
    public String getLastPerformanceSync() {
        return Taro.getInstance().getTaroSharedPreferences().getString("performanceSync", "");
    }

    /**
     * A fresh TargetRankBuilder is made for each row, all sharing the same database and helper. A
     * ParseException while building a row is rethrown as TaroException, so the load ends without
     * returning a partial list; the finally block still closes the cursor. A null cursor gives an
     * empty list.
     */
    public List<TargetDto> loadTargetList() {
        List<TargetDto> targets = new ArrayList<TargetDto>();
        TargetSQLiteHelper helper = TaroDBOpenHelper.getInstance().getTargetSQLiteHelper();

        Cursor cursor = null;
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            cursor = helper.getTargetCursor(database);


            TargetRankBuilder rankBuilder = null;
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    try {
                        rankBuilder = new TargetRankBuilder(database, helper);
                        targets.add(buildTargetDto(cursor, rankBuilder));
                    } catch (ParseException e) {
                        throw new TaroException(e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return targets;
    }

    /**
     * Indicator counterpart of loadTargetList, with the same per-row rank builder, exception
     * wrapping and cursor closing, over the indicator helper.
     */
    public List<IndicatorDto> loadIndicatorList() {
        List<IndicatorDto> indicators = new ArrayList<IndicatorDto>();
        IndicatorSQLiteHelper helper = TaroDBOpenHelper.getInstance().getIndicatorSQLiteHelper();

        Cursor cursor = null;
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            cursor = helper.getIndicatorCursor(database);


            IndicatorRankBuilder rankBuilder = null;
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    try {
                        rankBuilder = new IndicatorRankBuilder(database, helper);
                        indicators.add(buildIndicatorDto(cursor, rankBuilder));
                    } catch (ParseException e) {
                        throw new TaroException(e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return indicators;
    }

    /**
     * A TaroSQLiteException from opening or inserting is logged under this class's simple name and
     * not rethrown, so the method returns normally either way.
     */
    public void saveTargets(List<TargetModel> targetList) {
        TargetSQLiteHelper helper = TaroDBOpenHelper.getInstance().getTargetSQLiteHelper();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.insertItems(db, targetList);
        } catch (TaroSQLiteException ex) {
            TaroLoggerManager.getLogger().logAction(getClass().getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Same logging and swallowing of TaroSQLiteException as saveTargets, applied to indicator
     * models.
     */
    public void saveIndicators(List<IndicatorModel> indicatorList) {
        IndicatorSQLiteHelper helper = TaroDBOpenHelper.getInstance().getIndicatorSQLiteHelper();
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.insertItems(db, indicatorList);
        } catch (TaroSQLiteException ex) {
            TaroLoggerManager.getLogger().logAction(getClass().getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Target and indicator rows are read with the same five column names; only the wrapping DTO
     * and the rank builder type differ between the two builders.
     */
    private TargetDto buildTargetDto(Cursor cursor, TargetRankBuilder rankBuilder) throws java.text.ParseException {

        return new TargetDto(buildPerformanceDto(cursor,
                cursor.getColumnIndex("targetName"),
                cursor.getColumnIndex("timePeriodEndTime"),
                cursor.getColumnIndex("timeFrame"),
                cursor.getColumnIndex("rankPosition"),
                cursor.getColumnIndex("jobTemplateId"),
                rankBuilder));
    }

    private IndicatorDto buildIndicatorDto(Cursor cursor, IndicatorRankBuilder rankBuilder) throws java.text.ParseException {

        return new IndicatorDto(buildPerformanceDto(cursor,
                cursor.getColumnIndex("targetName"),
                cursor.getColumnIndex("timePeriodEndTime"),
                cursor.getColumnIndex("timeFrame"),
                cursor.getColumnIndex("rankPosition"),
                cursor.getColumnIndex("jobTemplateId"),
                rankBuilder));
    }

    /**
     * Reads one row's fields at the given column indexes, then queries the rank list for the row's
     * target name through the builder, so each row costs one extra query. The period end string is
     * rendered through DueDateLogic with the application instance. A ParseException declared here
     * propagates to the load loop, which wraps it.
     */
    private PerformanceDto buildPerformanceDto(Cursor cursor,
                                               int targetNameColumnIndex,
                                               int timePeriodEndColumnIndex,
                                               int timeFrameColumnIndex,
                                               int rankPositionColumnIndex,
                                               int jobTemplateIdColumnIndex,
                                               RankBuilder rankBuilder) throws java.text.ParseException {

        String targetName = cursor.getString(targetNameColumnIndex);
        String timePeriodEnd = cursor.getString(timePeriodEndColumnIndex);
        String timeFrame = cursor.getString(timeFrameColumnIndex);
        int rankPosition = cursor.getInt(rankPositionColumnIndex);
        String jobTemplateId = cursor.getString(jobTemplateIdColumnIndex);

        List<RankDto> rank = rankBuilder.getRankList(targetName);

        return new PerformanceDto(
                targetName,
                new DueDateLogic(timePeriodEnd, Taro.getInstance()).toString(),
                timeFrame,
                rankPosition,
                jobTemplateId,
                rank
        );
    }

    /**
     * Inner base class for the two rank builders. buildRankDto maps one rank row to a RankDto, and
     * each subclass supplies getRankList over its own helper's rank cursor.
     */
    abstract class RankBuilder {

        public RankDto buildRankDto(Cursor cursor,
                int contactNameColumnIndex,
                int targetValueColumnIndex,
                int actualValueColumnIndex,
                int rankNumberColumnIndex) {

            String contactName = cursor.getString(contactNameColumnIndex);
            int targetValue = cursor.getInt(targetValueColumnIndex);
            int actualValue = cursor.getInt(actualValueColumnIndex);
            int rankNumber = cursor.getInt(rankNumberColumnIndex);

            return new RankDto(contactName, targetValue, actualValue, rankNumber);
        }

        public abstract List<RankDto> getRankList(String targetName);
    }

    /**
     * Keeps the database and helper the load loop is using, so rank queries run on the same open
     * database as the target cursor.
     */
    class TargetRankBuilder extends RankBuilder {

        private SQLiteDatabase database;
        private TargetSQLiteHelper helper;

        TargetRankBuilder(SQLiteDatabase database, TargetSQLiteHelper helper) {
            this.database = database;
            this.helper = helper;
        }

        /**
         * Returns one RankDto per rank row for the named target, in the cursor's order. The list
         * is empty when the cursor is null or has no rows, and the cursor is closed in finally
         * even if a read throws.
         */
        @Override
        public List<RankDto> getRankList(String performanceName) {
            Cursor cursor = null;
            List<RankDto> ranks = new ArrayList<RankDto>();

            try {
                cursor = helper.getRankCursor(database, performanceName);

                if (cursor != null) {

                    while (cursor.moveToNext()) {

                        ranks.add(buildRankDto(cursor,
                                cursor.getColumnIndex("contactName"),
                                cursor.getColumnIndex("targetValue"),
                                cursor.getColumnIndex("actualValue"),
                                cursor.getColumnIndex("rankNumber")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ranks;
        }
    }

    /**
     * Indicator version of TargetRankBuilder; it reads the same four rank columns through the
     * indicator helper's rank cursor.
     */
    class IndicatorRankBuilder extends RankBuilder {

        private final SQLiteDatabase database;
        private final IndicatorSQLiteHelper helper;

        IndicatorRankBuilder(SQLiteDatabase database, IndicatorSQLiteHelper helper) {
            this.database = database;
            this.helper = helper;
        }

        @Override
        public List<RankDto> getRankList(String performanceName) {
            Cursor cursor = null;
            List<RankDto> ranks = new ArrayList<RankDto>();
            try {
                cursor = helper.getRankCursor(database, performanceName);

                if (cursor != null) {

                    while (cursor.moveToNext()) {
                        ranks.add(buildRankDto(cursor,
                                cursor.getColumnIndex("contactName"),
                                cursor.getColumnIndex("targetValue"),
                                cursor.getColumnIndex("actualValue"),
                                cursor.getColumnIndex("rankNumber")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ranks;
        }
    }
}
