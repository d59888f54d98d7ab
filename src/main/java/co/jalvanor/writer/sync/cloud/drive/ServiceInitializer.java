/*
 * Prepares each HTTP request the Drive client builds: the provider's credential adds authorization
 * first, then a 20-second connect timeout is set.
 */
package co.jalvanor.writer.sync.cloud.drive;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

final class ServiceInitializer implements HttpRequestInitializer {
    final DriveSyncProvider service;

    ServiceInitializer(DriveSyncProvider service) {
        this.service = service;
    }

    @Override
    public final void initialize(HttpRequest httpRequest) {
        service.getCredential().initialize(httpRequest);
        httpRequest.setConnectTimeout(20000);
    }
}
