/*
 * Holds two static int ids, non-final so reassignable; abstract, so never instantiated directly.
 */
package unnamed;

public abstract class PoolingContainerTags {
    public static int is_pooling_container_tag = 2131165299;
    public static int pooling_container_listener_holder_tag = 2131165314;
}
