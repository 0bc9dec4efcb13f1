package com.ixtator.trusted.jsse.provider;

/**
 * Key of an application value bound to a session: the value's name and the security context of
 * the code that bound it, so code under another security context does not see it.
 */
final class DigtSecureKey
{
    // The context of code run with no security manager.
    private static final Object NO_SECURITY_MANAGER = new Object();

    private final String appKey;
    private final Object securityContext;

    static Object getCurrentSecurityContext()
    {
        SecurityManager sm = System.getSecurityManager();
        Object context = (sm == null) ? null : sm.getSecurityContext();
        return (context == null) ? NO_SECURITY_MANAGER : context;
    }

    DigtSecureKey(String key)
    {
        this.appKey = key;
        this.securityContext = getCurrentSecurityContext();
    }

    Object getAppKey()
    {
        return appKey;
    }

    Object getSecurityContext()
    {
        return securityContext;
    }

    public int hashCode()
    {
        return appKey.hashCode() ^ securityContext.hashCode();
    }

    public boolean equals(Object o)
    {
        return (o instanceof DigtSecureKey) && ((DigtSecureKey)o).appKey.equals(appKey)
            && ((DigtSecureKey)o).securityContext.equals(securityContext);
    }
}
