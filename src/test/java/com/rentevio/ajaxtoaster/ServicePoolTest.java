/*
 * Checks ServicePool's folder scan and ServiceScriptPool's refresh directly, without a server.
 * Scripts are keyed by their path under the root without the suffix; the folder part gives the
 * service name and the file name gives the operation.
 */
package com.rentevio.ajaxtoaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentevio.ajaxtoaster.interfaces.ServiceOperationInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ServicePoolTest {

	@Test
	public void rescanKeysScriptsByFolderPathAndDropsRemovedOnes() throws Exception {
		File root = Files.createTempDirectory("pool").toFile().getCanonicalFile();
		new File(root, "shop/orders").mkdirs();
		File script = new File(root, "shop/orders/list.stx");
		Files.write(script.toPath(), "SELECT 1".getBytes());
		Files.write(new File(root, "top.stx").toPath(), "SELECT 1".getBytes());
		// Passing 0 and null is enough for these tests.
		ServicePool pool = new ServicePool(0, null);
		assertTrue(pool.initialise(root.getPath()));
		assertNotNull(pool.getService("top"));
		ServiceOperationInfo info = ((ServiceScriptPool) pool.getAvailableServices().get("shop/orders/list")).getOperation();
		assertEquals("shop/orders", info.getServiceName());
		assertEquals("list", info.getOperationName());
		// A name given with the .stx suffix still finds the service.
		ServiceOperationInterface service = pool.getService("shop/orders/list.stx");
		assertNotNull(service);
		pool.freeService("shop/orders/list", service);
		// A second scan with nothing changed returns false.
		assertFalse(pool.initialise(root.getPath()));
		script.delete();
		// After the script is deleted, a rescan drops its entry.
		pool.initialise(root.getPath());
		assertNull(pool.getService("shop/orders/list"));
	}

	@Test
	public void refreshedPoolDropsInstancesHandedOutBeforeIt() throws Exception {
		File script = Files.createTempFile("refresh", ".stx").toFile();
		Files.write(script.toPath(), "SELECT 1".getBytes());
		// A pool for one script file, with service s and operation o.
		ServiceScriptPool pool = new ServiceScriptPool(script.getPath(), "s", "o", "s/o", null, null, ServicePool.OPERATION_SUFFIX_STX);
		ServiceOperationInterface old = pool.getService();
		// The 5 ms pause puts the refresh after the moment old was handed out.
		Thread.sleep(5);
		pool.refreshPool();
		// old was handed out before the refresh, so freeing it does not add it back: one instance
		// available, and the one busy is the instance getOperation itself holds.
		pool.freeService(old);
		ServiceOperationInfo info = pool.getOperation();
		assertEquals(1, info.getAvailableInstances());
		assertEquals(1, info.getBusyInstances());
	}
}
