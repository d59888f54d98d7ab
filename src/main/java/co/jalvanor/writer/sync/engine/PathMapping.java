package co.jalvanor.writer.sync.engine;

public final class PathMapping
{
    public int kind;
    public String remoteRoot;
    public String localRoot;

    public PathMapping(String remoteRoot, String localRoot, int kind)
    {
        this.remoteRoot = remoteRoot;
        // Kept without a trailing slash, like the relative paths cut from the other root, so the
        // cloud root "/" joins them as "" + "/a.txt".
        this.localRoot = localRoot.endsWith("/") ? localRoot.substring(0, localRoot.length() - 1) : localRoot;
        this.kind = kind;
    }

    /**
     * Maps a local path onto the remote root, which always gets a trailing slash first.
     */
    public final String toRemotePath(String localPath)
    {
        return rootWithSlash() + relativeToLocalRoot(localPath);
    }

    public final String relativeToLocalRoot(String absolutePath)
    {
        // Matching ignores case, but the substring is cut from the original so the relative part
        // keeps its casing; a path outside the root gives null.
        String lp = absolutePath.toLowerCase();
        String r = localRoot.toLowerCase();
        // A root stored as "/a/b/" matches the path "/a/b" and yields "".
        if (r.equals(lp + "/"))
            return  "";
        if (lp.startsWith(r))
            return absolutePath.substring(r.length());
        else
            return null;
    }

    public final String relativeToRemoteRoot(String absolutePath)
    {
        String lp = absolutePath.toLowerCase();
        String r = remoteRoot.toLowerCase();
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
        return remoteRoot.endsWith("/") ? remoteRoot : remoteRoot + "/";
    }
}
