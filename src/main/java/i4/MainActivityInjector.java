/*
 * Hilt entry point in the activity component, declaring the call that injects a MainActivity's
 * fields.
 */
package i4;

import com.lantavia.securepass.presentation.main.MainActivity;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

@EntryPoint
@InstallIn(ActivityComponent.class)
public interface MainActivityInjector {
    void injectMainActivity(MainActivity activity);
}
