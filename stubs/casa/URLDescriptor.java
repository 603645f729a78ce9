/*
 * Stand-in for the agent platform (not available): the address of an agent, "host:port", or
 * ":port" for a port on this machine.
 */
package casa;

import casa.exceptions.URLDescriptorException;

public class URLDescriptor {
  final String host;
  final int port;

  public URLDescriptor(String url) throws URLDescriptorException {
    int colon = url.lastIndexOf(':');
    try {
      port = Integer.parseInt(url.substring(colon + 1).trim());
    } catch (NumberFormatException e) {
      throw new URLDescriptorException("No port in agent URL '" + url + "'");
    }
    host = colon > 0 ? url.substring(0, colon) : "localhost";
  }

  @Override
  public String toString() {
    return (host.equals("localhost") ? "" : host) + ":" + port;
  }
}
