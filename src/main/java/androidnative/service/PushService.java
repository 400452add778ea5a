/*
 * Marker interface with no methods, the return type of every push service's getInstance.
 */
package androidnative.service;

public interface PushService {

}
