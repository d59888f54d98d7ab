package co.jalvanor.writer.sync.engine;

public final class PathMapping
{
    public int kind;
    public String localRoot;
    public String remoteRoot;

    public PathMapping(String localRoot, String remoteRoot, int kind)
    {
        this.localRoot = localRoot;
        // Kept without a trailing slash, like the relative paths cut from the other root, so the
        // cloud root "/" joins them as "" + "/a.txt".
        this.remoteRoot = remoteRoot.endsWith("/") ? remoteRoot.substring(0, remoteRoot.length() - 1) : remoteRoot;
        this.kind = kind;
    }

    /**
     * Maps a remote path onto the local root, which always gets a trailing slash first.
     */
    public final String toLocalPath(String remotePath)
    {
        return rootWithSlash() + relativeToRemoteRoot(remotePath);
    }

    public final String relativeToRemoteRoot(String absolutePath)
    {
        // Matching ignores case, but the substring is cut from the original so the relative part
        // keeps its casing; a path outside the root gives null.
        String lp = absolutePath.toLowerCase();
        String r = remoteRoot.toLowerCase();
        // A root stored as "/a/b/" matches the path "/a/b" and yields "".
        if (r.equals(lp + "/"))
            return  "";
        if (lp.startsWith(r))
            return absolutePath.substring(r.length());
        else
            return null;
    }

    public final String relativeToLocalRoot(String absolutePath)
    {
        String lp = absolutePath.toLowerCase();
        String r = localRoot.toLowerCase();
        if (r.equals(lp + "/"))
            return  "";
        if (lp.startsWith(r))
            return absolutePath.substring(r.length());
        else
            return null;
    }

    public final String rootWithSlash()
    {
        // Example: "/Docs" becomes "/Docs/"; "/Docs/" is returned unchanged.
        return localRoot.endsWith("/") ? localRoot : localRoot + "/";
    }
}
