/*
 * Shows live readings from TapingService on two clock dials and closes itself when the device
 * disconnects. Listeners are registered in init and removed in onDestroy.
 */
package lvbu.wang.francemobile.activity.ui;

import android.os.Bundle;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.widgets.ClockView;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.utils.CommCallback;
import lvbu.wang.francemobile.utils.HandlerUtil;

public class TapingDeAc extends BaseActivity {

    private ClockView clockView1;
    private ClockView clockView2;
    /**
     * Held in final fields so onDestroy hands TapingService the same objects that init registered.
     * Each rpm value becomes clockView1's degree.
     */
    private final CommCallback<Integer> tapingLis = rpm -> clockView1.setCompleteDegree(rpm);
    private final CommCallback<Boolean> connStateLis = connected -> {
        if (!connected){
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_taping_de);
        setToolbarStyle2(R.mipmap.ic_comm_return, getString(R.string.taping_txt2));
        setLeftClickListener(v -> finish());
    }

    @Override
    protected void init() {

        clockView1 = findViewById(R.id.clock_view1);
        clockView2 = findViewById(R.id.clock_view2);
        // clockView2 gets TapingService's dianliang value once, 500 ms after init, and is not
        // updated again here.
        HandlerUtil.runOnUiThreadDelay(() -> {
            clockView2.setCompleteDegree(TapingService.getInstance().dianliang);
        },500);


        // Registered only after both views are found, because the taping callback writes to
        // clockView1.
        TapingService.getInstance().setTapingListener(tapingLis);
        TapingService.getInstance().setConnStateListener(connStateLis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TapingService.getInstance().removeTapingListener(tapingLis);
        TapingService.getInstance().removeConnStateListener(connStateLis);
    }
}
