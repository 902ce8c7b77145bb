/*
 * Hilt module in the singleton component that wires the autofill handler. The account repository,
 * the intent-sender builder and the dataset builder are each built from the application context,
 * and Hilt passes them into AutofillProvider. Only the provider is scoped. The three parts are
 * unscoped, so every other injection point that asks for one of them gets a new instance.
 */
package d4;

import android.content.Context;

import accounts.AccountRepository;

import app.autofill.AutofillProvider;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import intents.IntentSenderBuilder;

import javax.inject.Singleton;

import response.DatasetBuilder;

/**
 * Provides the autofill handler and its parts.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class AutofillModule {
    @Provides
    static AccountRepository provideAccountRepository(@ApplicationContext Context context) {
        return new AccountRepository(context);
    }

    @Provides
    static IntentSenderBuilder provideIntentSenderBuilder(@ApplicationContext Context context) {
        return new IntentSenderBuilder(context);
    }

    @Provides
    static DatasetBuilder provideDatasetBuilder(@ApplicationContext Context context) {
        return new DatasetBuilder(context);
    }

    /**
     * Because of the singleton scope, the parts created for this one call stay with the single
     * provider for the life of the app.
     */
    @Provides
    @Singleton
    static AutofillProvider provideAutofillProvider(AccountRepository accountRepository,
                                                    IntentSenderBuilder intentSenderBuilder,
                                                    DatasetBuilder datasetBuilder) {
        return new AutofillProvider(accountRepository, intentSenderBuilder, datasetBuilder);
    }
}
