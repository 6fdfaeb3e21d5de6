/*
 * Configures Guice dependency injection by binding six API interfaces to their implementation
 * classes, so any code that injects one of these interfaces receives the class mapped here.
 */
package com.galtelio.edu.zxapp.module;

import com.google.inject.AbstractModule;
import com.galtelio.edu.zxapp.api.AccountApi;
import com.galtelio.edu.zxapp.api.DeviceApi;
import com.galtelio.edu.zxapp.api.ErrorLogApi;
import com.galtelio.edu.zxapp.api.ExamApi;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.api.remote.AccountServiceImpl;
import com.galtelio.edu.zxapp.api.remote.ErrorLogRemoteApi;
import com.galtelio.edu.zxapp.api.remote.ExamRemoteApi;
import com.galtelio.edu.zxapp.api.remote.MessageRemoteApi;
import com.galtelio.edu.zxapp.api.remote.StudentServiceImpl;
import com.galtelio.edu.zxapp.api.remote.VerifyCodeServiceImpl;

/**
 * No scope is given in these bindings, so unless an implementation class declares one itself,
 * Guice creates a new instance for each injection point.
 */
public class ServiceModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(AccountApi.class).to(AccountServiceImpl.class);
        bind(ExamApi.class).to(ExamRemoteApi.class);
        bind(ResultApi.class).to(StudentServiceImpl.class);
        bind(ErrorLogApi.class).to(ErrorLogRemoteApi.class);
        bind(MessageApi.class).to(MessageRemoteApi.class);

        bind(DeviceApi.class).to(VerifyCodeServiceImpl.class);
    }
}
