// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the stand-in serves no
// live ads, so the test devices of the requests are taken and ignored.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    public static class Builder {

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
