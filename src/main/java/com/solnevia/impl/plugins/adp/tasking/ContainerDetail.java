/*
 * Plain mutable holder that copies four oids and a page limit out of a StorageContainer; every
 * field stays 0 until filled.
 */
package com.solnevia.impl.plugins.adp.tasking;

import com.solnevia.impl.plugins.adp.StorageContainer;

public class ContainerDetail
{
  public long ooContObjOid = 0;
  public long persistentContainerOid = 0;
  public long persistentStorageOid = 0;
  public long pipelineGroupOid = 0;
  public int pageLimit = 0;

  public static ContainerDetail fromStorageContainer(StorageContainer cont)
  {
    ContainerDetail rslt = new ContainerDetail();
    rslt.ooContObjOid = cont.getContObjOid();
    rslt.persistentContainerOid = cont.getPersistentContainerOid();
    rslt.persistentStorageOid = cont.getPersistentStorageOid();
    // The pipeline oid is stored under the name pipelineGroupOid.
    rslt.pipelineGroupOid = cont.getPipelineOid();
    rslt.pageLimit = cont.getPageLimit();
    return rslt;
  }
  
}
