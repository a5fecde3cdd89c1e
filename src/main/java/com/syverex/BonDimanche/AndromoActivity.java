package com.syverex.BonDimanche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the subclass's view through setContentView()
 * before the subclass looks up its views, and shows the up button when a parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final ParentChecker parentChecker = new ParentChecker();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Brings the parent already in the task to the front instead of stacking a new one.
            Intent intent = new Intent().setClassName(this, getParentClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of getParentClassNamesArray() that is not this screen's own class, or null.
     */
    String getParentClassName() {
        for (String className : getParentClassNamesArray()) {
            if (!className.equals(getClass().getName()))
                return className;
        }
        return null;
    }

    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassName() != null;
        }
    }
}
