package nxm.ice.lib;

/**
 * A file on an ICE RamDisk mount point ("ramd:" or "ice:" names): its data lives in the card's
 * RAM disk, reached through the DMA map (map) that the block resource sets up when it opens.
 * The name always selects the RAM type, whatever its prefix.
 */
public class RamDiskResource extends IceBlockResource {

  /**
   * type is set after super.setURL, so the parent's type choice does not survive.
   */
  @Override public void setURL(String url) {
    super.setURL(url);
    type = RAM;
  }
}
