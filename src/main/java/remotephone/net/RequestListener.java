/*
 * Callback that a UpnpDevice maps to one path; if it leaves the response without a body, the
 * client gets 404.
 */
package remotephone.net;

/**
 * Answers a request for one path of a UpnpDevice by filling in the response.
 */
public interface RequestListener {

  void onRequest(FakeHttpMessage request, FakeHttpMessage response);
}
