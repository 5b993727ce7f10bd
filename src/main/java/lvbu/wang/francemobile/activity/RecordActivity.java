/*
 * Shows eight riding statistics in a grid, filled from one Bluetooth LE query. The query uses
 * attribute C8 when the intent's "type" extra is "sum" and B1 when it is "current". The "current"
 * view also gets a toolbar button that erases the record with set command A8 and then queries B1
 * again. Requests run on the ThreadPool, and answerProcessNewProtocol decodes the record and
 * writes display strings into the shared RecordBean list on the UI thread. Index i ties together
 * mImgSrc, mValue, the explain array and showValue, so all four must keep the same order.
 */
package lvbu.wang.francemobile.activity;

import android.os.Bundle;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.adapter.RecordAdapter;
import lvbu.wang.francemobile.bean.RecordBean;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.CommonUtil;
import lvbu.wang.francemobile.utils.FormatUtil;
import lvbu.wang.francemobile.utils.StringHelper;

public class RecordActivity extends BaseActivity {

    private GridView mGvRecord;
    /**
     * One icon per tile, in display order: average speed, top speed, total distance, uphill
     * distance, riding time, uphill riding time (same icon), heat, uphill heat. Its length sets
     * the tile count.
     */
    private int mImgSrc[] = {R.mipmap.ic_average_velocity, R.mipmap.ic_top_speed,
            R.mipmap.ic_total_mileage, R.mipmap.ic_upslope_mileage, R.mipmap.ic_total_time,
            R.mipmap.ic_total_time, R.mipmap.ic_total_heat_consumption,
            R.mipmap.ic_uphill_heat_consumption};
    /**
     * Initial tile values, shown until a reply arrives. Must have at least as many entries as
     * mImgSrc.
     */
    private String mValue[] = {"0", "0", "0", "0", "0", "0", "0", "0"};
    /**
     * The beans in this list are updated in place later, followed by a notify on recordAdapter.
     */
    private List<RecordBean> mRecordBeanList;
    private RecordAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
    }

    @Override
    protected void init() {
        setLeftReturn();
        mGvRecord = findViewById(R.id.gvRecord);
        String explainArray[] = getExplain();
        mRecordBeanList = new ArrayList<RecordBean>();
        for (int i = 0; i < mImgSrc.length; i++) {
            RecordBean recordBean = new RecordBean();
            recordBean.setImgSrc(mImgSrc[i]);
            recordBean.setValue(mValue[i]);
            // Quick.getUnit() is true for metric. For imperial, "km/h" must be replaced before
            // "km"; in the other order "km/h" would become "mi/h".
            if (Quick.getUnit()) {
                recordBean.setExplain(explainArray[i]);
            } else {
                recordBean.setExplain(explainArray[i].replace("km/h", "mph").replace("km", "mi"));
            }
            mRecordBeanList.add(recordBean);
        }
        recordAdapter = new RecordAdapter(this, mRecordBeanList);
        mGvRecord.setAdapter(recordAdapter);
        // A missing or unknown extra sends no query and leaves every tile at "0".
        String type = getIntent().getStringExtra("type");
        if ("sum".equals(type)) {//累计里程
            getRecord("C8");
            setToolbarStyle2(R.mipmap.ic_comm_return, getString(R.string.setting_totalMileage));
        }
        if ("current".equals(type)) {//骑行记录
            getRecord("B1");
            setToolbarStyle4(R.mipmap.ic_comm_return, getString(R.string.setting_currentRecord), getString(R.string.record_clear));
            setRightClickListener(v -> {
                String dialogMsg = getString(R.string.record_clearRecordTip);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.record_clearRecord))
                        .setMessage(dialogMsg)
                        .setPositiveButton(getString(R.string.xml_comm_sure), (dialog, which) -> {
                            dialog.cancel();
                            // The erase runs on a pool thread under listener "0BA8". Success
                            // reaches the "0BA8" case, which reloads B1, and a failed send shows
                            // its error message.
                            ThreadPool.getInstance().addTask(() -> {
                                String fatherListener = "0B" + "A8";
                                SendCommandResult clearAnswer = BluetoothLEService.sendCommandByBluetooth(fatherListener,
                                        CommandUtils.getSetCommand("A8", ""));
                                if (clearAnswer.isResult()) {
                                    String answerContent = clearAnswer.getAnswerContent();
                                    answerProcessNewProtocol(answerContent);
                                } else {
                                    answerErrorNewProtocol(fatherListener, clearAnswer.getErrorMessage());
                                }
                            });
                        })
                        .setNegativeButton(getString(R.string.xml_comm_cancel), (dialog, which) -> {
                            dialog.cancel();
                        })
                        .create()
                        .show();
            });
        }
    }

    /**
     * Chooses the explain array by the system locale's language: zh and fr have their own arrays,
     * and every other language gets the EN array. Each array needs at least one entry per tile,
     * because init indexes it by tile.
     */
    private String[] getExplain() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            return getResources().getStringArray(R.array.recordExplainCN);
        }
        if ("fr".equals(language)) {
            return getResources().getStringArray(R.array.recordExplainFR);
        }
        if ("es".equals(language)) {
            return getResources().getStringArray(R.array.recordExplainEN);
        }
        return getResources().getStringArray(R.array.recordExplainEN);
    }

    /**
     * Sends an inquire command for one attribute under listener "0C" plus the code. A failed send
     * is dropped without a message, so the tiles keep their values.
     */
    private void getRecord(String functionCode) {
        ThreadPool.getInstance().addTask(() -> {
            String recordListener = "0C" + functionCode;
            System.out.println(recordListener + "-----------" + CommandUtils.getInquireCommand(new String[]{functionCode}));

            SendCommandResult recordAnswer = BluetoothLEService.sendCommandByBluetooth(recordListener,
                    CommandUtils.getInquireCommand(new String[]{functionCode}));
            if (recordAnswer.isResult()) {
                String answerContent = recordAnswer.getAnswerContent();
                answerProcessNewProtocol(answerContent);
            }
        });
    }

    /**
     * Header offsets are the same as for any reply: chars 4–6 hold the function code and chars 6–8
     * the length field. Query replies are split by CommandUtils.getInquireMap. HashMap iteration
     * order is unspecified, so several attributes in one reply are handled in no fixed order, all
     * with the same length field.
     */
    private void answerProcessNewProtocol(String answerContent) {
        L.e("mainRecord", " answerContent = " + answerContent);
        String function = StringHelper.subString(answerContent, 4, 6);//功能
        String dataLength = StringHelper.subString(answerContent, 6, 8);//数据长度
        //-------处理多功能码---------
        if ("0B".equals(function)) {//设置
            String parameter = function + StringHelper.subString(answerContent, 8, 10);
            String dataContent = StringHelper.subString(answerContent, 10, answerContent.length() - 4);
            L.e("mainNewProtocol", "key = " + parameter + " value = " + dataContent);
            answerProcessNewProtocol(parameter, dataContent, dataLength);
        } else if ("0C".equals(function)) {//查询
            HashMap contentMap = CommandUtils.getInquireMap(answerContent);
            for (Object eachAttributeCode : contentMap.keySet()) {
                String parameter = "0C" + eachAttributeCode.toString();
                String dataContent = String.valueOf(contentMap.get(eachAttributeCode));
                answerProcessNewProtocol(parameter, dataContent, dataLength);
            }
        }
    }

    private void answerProcessNewProtocol(String parameter, String dataContent, String dataLength) {
        switch (parameter) {
            // Both attributes share one record layout, so total and current records decode the
            // same way.
            case "0CB1"://骑行记录
            case "0CC8": {//累计里程
                L.e("mainRecord", "value = " + dataContent);
                // A reply with any other length field is ignored without a message.
                if ("01".equals(dataLength)) {//成功
                    float topSpeed_Float;
                    long currentMileage_long, uphillMileage_long, ridingTime_long, uphillRidingTime_long;
                    long consumeJoule_long, uphillConsumeJoule_long;
                    // Chars 0–4 of the data hold the top speed, converted by FormatUtil with
                    // argument 1.
                    topSpeed_Float = FormatUtil.str2Float(StringHelper.subString(dataContent, 0, 4), 1);
                    try {
                        // Chars 4–16 hold six one-byte hex counts, each giving the byte length of
                        // a field that follows; multiplying by 2 turns bytes into hex characters.
                        // For example, counts 04 02 04 04 02 02 give field widths of 8, 4, 8, 8, 4
                        // and 4 chars.
                        String currentMileageNum = StringHelper.subString(dataContent, 4, 6);
                        String uphillMileageNum = StringHelper.subString(dataContent, 6, 8);
                        String ridingTimeNum = StringHelper.subString(dataContent, 8, 10);
                        String uphillRidingTimeNum = StringHelper.subString(dataContent, 10, 12);
                        String consumeJouleNum = StringHelper.subString(dataContent, 12, 14);
                        String uphillRidingJouleNum = StringHelper.subString(dataContent, 14, 16);

                        int currentMileageNum_int, uphillMileageNum_int, ridingTimeNum_int, uphillRidingTimeNum_int;
                        int consumeJouleNum_int, uphillRidingJouleNum_int;
                        currentMileageNum_int = Integer.parseInt(currentMileageNum, 16) * 2;
                        uphillMileageNum_int = Integer.parseInt(uphillMileageNum, 16) * 2;
                        ridingTimeNum_int = Integer.parseInt(ridingTimeNum, 16) * 2;
                        uphillRidingTimeNum_int = Integer.parseInt(uphillRidingTimeNum, 16) * 2;
                        consumeJouleNum_int = Integer.parseInt(consumeJouleNum, 16) * 2;
                        uphillRidingJouleNum_int = Integer.parseInt(uphillRidingJouleNum, 16) * 2;
                        L.e("mainRecord", "currentMileageNum = " + currentMileageNum_int + " upHillMileageNum = " +
                                uphillMileageNum_int + " ridingTimeNum = " + ridingTimeNum_int + " upHillRidingTimeNum = " +
                                uphillRidingTimeNum_int + " consumeJouleNum = " + consumeJouleNum_int + " upHillRidingJouleNum = " +
                                uphillRidingJouleNum_int);
                        //--里程
                        int bias = 16;
                        // Fields are packed back to back from char 16. In each call Java evaluates
                        // bias first as the start, then bias += n as the end, which also moves
                        // bias to the next field. With the widths above: distance 16–24, uphill
                        // distance 24–28, riding time 28–36, uphill time 36–44, heat 44–48, uphill
                        // heat 48–52. The reads must therefore stay in this order.
                        String currentMileage = StringHelper.subString(dataContent, bias, bias += currentMileageNum_int);//标称里程
                        L.e("mainRecord", "currentMileage = " + currentMileage);
                        // Each field is read as a base-16 long through CommonUtil.
                        currentMileage_long = CommonUtil.parseLongErrorWithZero(currentMileage, 16);
                        String uphillMileage = StringHelper.subString(dataContent, bias, bias += uphillMileageNum_int);//爬坡里程
                        L.e("mainRecord", "currentMileage = " + currentMileage);
                        uphillMileage_long = CommonUtil.parseLongErrorWithZero(uphillMileage, 16);
                        //--骑行时间
                        String ridingTime = StringHelper.subString(dataContent, bias, bias += ridingTimeNum_int);//骑行时间
                        L.e("mainRecord", "ridingTime = " + ridingTime);
                        ridingTime_long = CommonUtil.parseLongErrorWithZero(ridingTime, 16);
                        String uphillRidingTime = StringHelper.subString(dataContent, bias, bias += uphillRidingTimeNum_int);//爬坡骑行时间
                        L.e("mainRecord", "uphillRidingTime = " + uphillRidingTime);
                        uphillRidingTime_long = CommonUtil.parseLongErrorWithZero(uphillRidingTime, 16);
                        //--热量 单位J
                        String consumeJoule = StringHelper.subString(dataContent, bias, bias += consumeJouleNum_int);//骑行消耗J
                        L.e("mainRecord", "consumeJoule = " + consumeJoule);
                        consumeJoule_long = CommonUtil.parseLongErrorWithZero(consumeJoule, 16);
                        String uphillConsumeJoule = StringHelper.subString(dataContent, bias, bias += uphillRidingJouleNum_int);//爬坡骑行消耗J
                        L.e("mainRecord", "uphillConsumeJoule = " + uphillConsumeJoule);
                        uphillConsumeJoule_long = CommonUtil.parseLongErrorWithZero(uphillConsumeJoule, 16);

                        // Not read from the reply: CommonUtil derives it from the decoded distance
                        // and riding time.
                        float averageSpeed = CommonUtil.getAverageSpeed(currentMileage_long, ridingTime_long);


                        System.out.println("averageSpeed = " + averageSpeed +
                                " topSpeed_Float = " + topSpeed_Float + " currentMileage_long = " +
                                currentMileage_long + " uphillMileage_long = " + uphillMileage_long + " ridingTime_long = " + ridingTime_long +
                                " uphillRidingTime_long = " + uphillRidingTime_long + "consumeJoule_long = " +
                                consumeJoule_long + " uphillConsumeJoule_long = " + uphillConsumeJoule_long);

                        boolean unit = Quick.getUnit();//true为公制单位

                        // The order must match mImgSrc. Only speeds and distances are converted
                        // for imperial units; times and heat are shown the same way in both
                        // systems.
                        String[] showValue = new String[8];
                        // For imperial units the speed is rounded to whole km/h before kmh2mph, so 24.9 is
                        // converted as 25. The metric path keeps the float.
                        showValue[0] = CommonUtil.showSpeed(unit ? (double) averageSpeed : Quick.kmh2mph(Math.round(averageSpeed)));
                        showValue[1] = CommonUtil.showSpeed(unit ? (double) topSpeed_Float : Quick.kmh2mph(Math.round(topSpeed_Float)));
                        // The cast to long drops the fraction of the converted distance.
                        showValue[2] = CommonUtil.showTripDist(unit ? currentMileage_long : (long) Quick.km2mi(currentMileage_long));
                        showValue[3] = CommonUtil.showTripDist(unit ? uphillMileage_long : (long) Quick.km2mi(uphillMileage_long));
                        showValue[4] = CommonUtil.showTripTime(ridingTime_long);
                        showValue[5] = CommonUtil.showTripTime(uphillRidingTime_long);
                        showValue[6] = CommonUtil.showCalorie(consumeJoule_long);
                        showValue[7] = CommonUtil.showCalorie(uphillConsumeJoule_long);
                        // The list has 8 beans, matching showValue's length. The beans the grid
                        // draws are changed on the UI thread, as notifyDataSetChanged must run,
                        // because this method runs on a pool thread.
                        runOnUiThread(() -> {
                            for (int i = 0; i < mRecordBeanList.size(); i++) {
                                mRecordBeanList.get(i).setValue(showValue[i]);
                            }
                            recordAdapter.notifyDataSetChanged();
                        });
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
                break;
            }
            case "0BA8": {//抹除骑行记录
                // A length field of "01" means the erase was accepted. The record is queried again
                // so the grid shows the cleared values.
                if ("01".equals(dataLength)) {//成功
                    getRecord("B1");
                } else {
                    showToastMsg(getString(R.string.record_clearRecordFail));
                }
            }
            break;
        }
    }

    /**
     * Reached only when a send fails. Only the erase command reports failures here, since
     * getRecord drops its own before this point.
     */
    private void answerErrorNewProtocol(String listener, String errorMsg) {
        switch (listener) {
            case "0BA8": {//抹除骑行记录
                showToastMsg(errorMsg);
                break;
            }
        }
    }
}
