/*
 * A base screen that binds its views right after each setContentView and reports page start and
 * end plus session resume and pause to Umeng analytics, using the page tag each subclass supplies.
 */
package androidnative.view;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

    /**
     * Binds the screen's views; runs as soon as setContentView has set the layout.
     */
    protected abstract void initViews();

    /**
     * Fills the screen once its views are bound; each screen calls it itself.
     */
    protected abstract void initData();

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(layoutResId);
        // Runs on every setContentView(int) call, so views are bound before the subclass's
        // onCreate continues; calling it again binds views a second time.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageTag());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is closed before the session pause is recorded, mirroring the start-then-resume
        // order in onResume.
        MobclickAgent.onPageEnd(getPageTag());
        MobclickAgent.onPause(this);
    }

    /**
     * The page name analytics records for this screen.
     */
    protected abstract String getPageTag();
}
