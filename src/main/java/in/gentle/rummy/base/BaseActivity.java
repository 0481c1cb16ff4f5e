/*
 * Shared base activity that adds nothing to FragmentActivity.
 */
package in.gentle.rummy.base;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

}
