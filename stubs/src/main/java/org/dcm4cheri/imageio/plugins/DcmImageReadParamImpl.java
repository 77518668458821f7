// Stand-in for dcm4che 1.x org.dcm4cheri.imageio.plugins.DcmImageReadParamImpl (written from the
// project's callers, which only create it and pass it on as the ImageReadParam of a read).
package org.dcm4cheri.imageio.plugins;

import javax.imageio.ImageReadParam;

public class DcmImageReadParamImpl extends ImageReadParam {
}
