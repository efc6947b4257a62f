package org.wiremock.studio.stubs;

import com.github.tomakehurst.wiremock.extension.StubLifecycleListener;
import com.github.tomakehurst.wiremock.stubbing.StubMapping;

/**
 * Marks every stub created or edited as persistent, so WireMock saves it under the service's root
 * directory. WireMock calls these hooks before it decides whether to save.
 */
public class StubPersistentFlagSettingListener implements StubLifecycleListener {

    @Override
    public void beforeStubCreated(StubMapping stub) {
        stub.setPersistent(true);
    }

    @Override
    public void afterStubCreated(StubMapping stub) {
    }

    @Override
    public void beforeStubEdited(StubMapping oldStub, StubMapping newStub) {
        newStub.setPersistent(true);
    }

    @Override
    public void afterStubEdited(StubMapping oldStub, StubMapping newStub) {
    }

    @Override
    public void beforeStubRemoved(StubMapping stub) {
    }

    @Override
    public void afterStubRemoved(StubMapping stub) {
    }

    @Override
    public void beforeStubsReset() {
    }

    @Override
    public void afterStubsReset() {
    }

    @Override
    public String getName() {
        return "stub-persistent-flag-setter";
    }
}
