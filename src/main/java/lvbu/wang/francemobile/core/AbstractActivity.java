/*
 * Base activity that registers itself with CoreUtil in onCreate and unregisters in onDestroy. By
 * default it loads a shared template layout holding a toolbar and a body container, then wraps
 * each subclass layout inside it. onCreate sets the template, initWidget looks up the body and
 * toolbar, and each later setContentView from a subclass inflates that layout into the body and
 * then calls the subclass's init. A subclass therefore does its view setup in init, which runs
 * only after its layout has been placed.
 */
package lvbu.wang.francemobile.core;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.ping.core.CoreUtil;

/**
 * 这是一个模板,添加你自己的布局文件,它会自动替换进来.
 * Toolbar不用添加
 */
public abstract class  AbstractActivity extends AppCompatActivity {

    /**
     * Read inside onCreate, so a subclass must clear it in a field initializer or constructor.
     * When false, the template is never loaded and mainBody stays null, so setContentView falls
     * back to the plain framework behaviour.
     */
    protected boolean isTemplate = true;

    protected Toolbar toolbar;

    public LinearLayout mainBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreUtil.addActivity(this);
        if (isTemplate) {
            setContentView(R.layout.core_template);
            initWidget();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreUtil.removeActivity(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The template id goes straight to the framework, so loading it neither looks for mainBody
        // nor triggers init.
        if (layoutResID == R.layout.core_template) {
            super.setContentView(layoutResID);
        } else {
            if (mainBody != null) {
                // Clearing the body first means a second setContentView replaces the previous
                // subclass layout instead of stacking beneath it.
                mainBody.removeAllViews();
                View mView = getLayoutInflater().inflate(layoutResID, null);
                mainBody.addView(mView,new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT));

            } else {
                super.setContentView(layoutResID);
            }
            // Runs after every non-template layout, whether it went into the body or to the
            // framework directly.
            init();
        }
    }

    private void initWidget() {
        mainBody = (LinearLayout) findViewById(R.id.view_mainBody);
        // The built-in toolbar title is emptied because BaseActivity shows titles in its own
        // centre text view.
        toolbar = findView(R.id.id_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    protected <T extends View> T findView(View parent, int id) {
        return parent.findViewById(id);
    }

    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    protected abstract void init();
}
