/*
 * Hilt entry point in the service component. BaseAutofillService casts its generated component to
 * it to inject a PsonoAutofillService.
 */
package d4;

import com.lantavia.securepass.data.autofill.service.PsonoAutofillService;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;

@EntryPoint
@InstallIn(ServiceComponent.class)
public interface PsonoAutofillServiceInjector {
    void injectPsonoAutofillService(PsonoAutofillService service);
}
