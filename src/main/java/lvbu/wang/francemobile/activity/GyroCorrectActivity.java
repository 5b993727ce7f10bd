/*
 * Reads the gyroscope angle from the device over Bluetooth LE, shows it and, when it is off by
 * more than 0.5°, offers a correction command. getGyroAngle and adjustGyroAngle each run one
 * request on the ThreadPool. Replies go to answerProcessNewProtocol, which dispatches on a key of
 * function code plus attribute code ("0CBD" for the query, "0BBD" for the set); failed sends go to
 * answerErrorNewProtocol under the same key. Both handlers run on the pool thread, so the
 * refreshUI_ methods post every view and dialog change to the UI thread. The two dialogs are built
 * once in init and reused with a fresh message.
 */
package lvbu.wang.francemobile.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;
import java.util.HashMap;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.FormatUtil;
import lvbu.wang.francemobile.utils.StringHelper;

public class GyroCorrectActivity extends BaseActivity {

    /**
     * Shown when the angle's magnitude is above 90°. It has only a confirm button, so no
     * correction is offered from it.
     */
    private AlertDialog mAlertDialogAngleOffset;//角度偏移必须校正
    /**
     * Shown for magnitudes above 0.5° up to 90°. Its positive button starts adjustGyroAngle, the
     * only path to the set command.
     */
    private AlertDialog mAlertDialogAngleAdjust;//角度偏移校正
    private LinearLayout mLlAdjustGyro;
    private TextView mTvGyroAngle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gyro_correct);

    }

    /**
     * Both dialogs get only a title and buttons here. Their messages are set just before each
     * show, so they always carry the latest reading.
     */
    @Override
    protected void init() {
        setToolbarStyle2(R.mipmap.ic_comm_return, getResources().getString(R.string.tyroCorrect_tyroCorrect));
        setLeftReturn();
        mLlAdjustGyro = findViewById(R.id.ll_adjustGyro);
        mTvGyroAngle = findViewById(R.id.tv_gyroAngle);
        mAlertDialogAngleOffset = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setting_dialogAngleOffsetTitle))
                .setPositiveButton(getString(R.string.xml_comm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        mAlertDialogAngleAdjust = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setting_dialogAngleOffsetTitle))
                .setPositiveButton(getString(R.string.setting_dialogAngleAdjustPosBtnTxt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        adjustGyroAngle();
                    }
                })
                .setNegativeButton(getString(R.string.setting_dialogAngleAdjustNegBtnTxt), new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        // Tapping the row reads the angle again rather than correcting it. Correction is reached
        // only through the dialog that the new reading may open.
        mLlAdjustGyro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGyroAngle();
            }
        });
        // One query on entry shows the angle without a tap.
        getGyroAngle();
    }

    /**
     * Queries attribute BD with an inquire command. The progress indicator is hidden on the UI
     * thread as soon as the send returns, before the reply is parsed; parsing itself stays on the
     * pool thread.
     */
    private void getGyroAngle() {
        CustomProgress.show(this, "", false, null);
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // This key must equal a case label in answerErrorNewProtocol, because that switch
                // has no default and would drop a failure without a toast.
                String fatherListener = "0C" + "BD";
                SendCommandResult answer = BluetoothLEService.sendCommandByBluetooth(fatherListener,
                        CommandUtils.getInquireCommand(new String[]{"BD"}));

                L.e("mainHHH", "hh = " + answer.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomProgress.dissMiss();
                    }
                });
                if (answer.isResult()) {
                    String answerContent = answer.getAnswerContent();
                    answerProcessNewProtocol(answerContent);
                } else {
                    answerErrorNewProtocol(fatherListener, answer.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends a set command for BD with empty data. A failure is shown by answerErrorNewProtocol.
     */
    private void adjustGyroAngle() { //陀螺仪调整
        CustomProgress.show(this, getString(R.string.setting_dialogAdjustIng), false, null);
        ThreadPool.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Set function code plus BD, so a failed send lands in the "0BBD" error case and a
                // reply in the "0BBD" success case.
                String fatherListener = "0B" + "BD";
                SendCommandResult gyroAnswer = BluetoothLEService.sendCommandByBluetooth(fatherListener,
                        CommandUtils.getSetCommand("BD", ""));
                L.e("mainGYRO", "gyroAnswer = " + gyroAnswer.getAnswerContent());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomProgress.dissMiss();
                    }
                });
                if (gyroAnswer.isResult()) {
                    answerProcessNewProtocol(gyroAnswer.getAnswerContent());
                } else {
                    answerErrorNewProtocol(fatherListener, gyroAnswer.getErrorMessage());
                }
            }
        });
    }

    /**
     * The message is the formatted angle placed between two resource strings. The same dialog
     * instance is reused on every call.
     */
    private void refreshUI_alertDialogAngleOffset(final String angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dialogMsg = getString(R.string.setting_dialogAngleOffsetMsg1) + angle + getString(R.string.setting_dialogAngleOffsetMsg2);
                mAlertDialogAngleOffset.setMessage(dialogMsg);
                mAlertDialogAngleOffset.show();
            }
        });
    }

    private void refreshUI_alertDialogAngleAdjust(final String angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dialogMsg = getString(R.string.setting_dialogAngleOffsetMsg1) + angle + getString(R.string.setting_dialogAngleOffsetMsg3);
                mAlertDialogAngleAdjust.setMessage(dialogMsg);
                mAlertDialogAngleAdjust.show();
            }
        });
    }

    private void refreshUI_gyroAngle(final String angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvGyroAngle.setText(angle);
            }
        });
    }

    /**
     * Splits a reply by fixed character offsets: chars 4–6 hold the function code and chars 6–8
     * the data length field. A set reply ("0B") carries one attribute at 8–10, with its data from
     * char 10 up to four chars before the end. A query reply ("0C") is split by
     * CommandUtils.getInquireMap into attribute and data, and each pair is dispatched with the one
     * shared length field. Replies with any other function code are ignored.
     */
    private void answerProcessNewProtocol(String answerContent) {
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

    /**
     * Handles one attribute. A data length field of "01" is the success case; anything else shows
     * the matching failure toast.
     */
    private void answerProcessNewProtocol(String parameter, String dataContent, String dataLength) {
        switch (parameter) {
            case "0CBD": {
                if ("01".equals(dataLength)) {
                    float gyroAngleFloat = FormatUtil.str2FloatWithSign(dataContent, 2);
                    // DecimalFormat uses the default locale's symbols, which may make the decimal
                    // separator a comma. The replace keeps a dot, so 12.5 shows as "12.50°" in
                    // every locale.
                    DecimalFormat mFormatter = new DecimalFormat("0.00°");
                    String gyroAngleStr = mFormatter.format(gyroAngleFloat).replace(",", ".");
                    // Ranges by magnitude: above 90 opens the offset dialog, above 0.5 up to 90
                    // opens the adjust dialog, and 0.5 or less opens neither. For example, -95
                    // opens the offset dialog, 45.25 the adjust dialog and 0.3 none. The two
                    // conditions never hold together, and the text view is updated in every case.
                    if (Math.abs(gyroAngleFloat) > 90) {//校正角度大于90显示角度偏移弹窗
                        refreshUI_alertDialogAngleOffset(gyroAngleStr);
                    }
                    if (Math.abs(gyroAngleFloat) > 0.5f && Math.abs(gyroAngleFloat) <= 90) {//校正范围为0.5度~90度
                        refreshUI_alertDialogAngleAdjust(gyroAngleStr);
                    }
                    refreshUI_gyroAngle(gyroAngleStr);
                } else {
                    showToastMsg(getString(R.string.setting_getGyroAngleFail));
                }
                break;
            }
            case "0BBD": {
                if ("01".equals(dataLength)) {
                    L.e("mainGYRO", "陀螺仪角度 = " + dataLength);
                    // An accepted set shows a fixed zero reading instead of querying the angle
                    // again.
                    refreshUI_gyroAngle("0.000");
                } else {
                    showToastMsg(getString(R.string.setting_setGyroAngleFail));
                }
                break;
            }
        }
    }


    /**
     * Reached only when the send itself fails. A query failure also replaces the angle with "-.-",
     * so a stale value is not left on screen; a set failure only shows the message. Keys without a
     * case are ignored.
     */
    private void answerErrorNewProtocol(String listener, String errorMsg) {
        switch (listener) {
            case "0CBD": {
                showToastMsg(errorMsg);
                refreshUI_gyroAngle("-.-");
            }
            break;
            case "0BBD":
                showToastMsg(errorMsg);
                break;
        }
    }
}
