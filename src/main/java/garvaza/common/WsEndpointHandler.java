/*
 * Publishes and stops JAX-WS endpoints keyed by their URL string. The map is static, so an
 * endpoint started through one handler can be stopped through another. Both methods check the URL
 * syntax before taking the map lock.
 */
package garvaza.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Endpoint;

public class WsEndpointHandler {

  // Created once with the class, so that every caller locks the same map.
  private static Map<String, Endpoint> endpointHashMap = new HashMap<String, Endpoint>();

  public void startEndpoint(String endpointUrl,
      Object endpointImplementationClass)
      throws MalformedURLException, IllegalStateException {

    try {

      // The URL object is built only to check syntax. A null gives a NullPointerException, and a
      // malformed URL gives an exception with a fixed message.
      new URL(endpointUrl);

    } catch (NullPointerException npe) {

      throw new NullPointerException("Endpoint URL can't be null");

    } catch (MalformedURLException mfue) {

      throw new MalformedURLException("Endpoint URL was malformed");

    }


    synchronized(endpointHashMap) {

      Endpoint endpoint = endpointHashMap.get(endpointUrl);

      if(endpoint != null) {

        throw new IllegalStateException("Endpoint was already started");

      }

      // Publishing happens inside the lock, so two concurrent starts for one URL cannot both
      // publish. If publish throws, the map is left unchanged.
      endpoint = Endpoint.publish(endpointUrl, endpointImplementationClass);

      endpointHashMap.put(endpointUrl, endpoint);

    }

  }

  public void stopEndpoint(String endpointUrl)
      throws MalformedURLException, IllegalStateException {

    try {

      new URL(endpointUrl);

    } catch (NullPointerException npe) {

      throw new NullPointerException("Endpoint URL can't be null");

    } catch (MalformedURLException mfue) {

      throw new MalformedURLException("Endpoint URL was malformed");

    }


    synchronized(endpointHashMap) {

      Endpoint endpoint = endpointHashMap.get(endpointUrl);

      if(endpoint == null) {

        throw new IllegalStateException("Endpoint was not found");

      }

      // The endpoint is stopped before it is removed, so if stop throws, the entry stays in the
      // map.
      endpoint.stop();
      endpointHashMap.remove(endpointUrl);

    }


  }

}
