// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult: what
// FirebaseInstanceId.getInstanceId() yields, carrying this install's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
