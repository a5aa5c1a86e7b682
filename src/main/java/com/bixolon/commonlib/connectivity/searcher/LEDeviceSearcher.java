/*
 * Scans for Bluetooth LE devices for a fixed time and returns those whose addresses begin with one
 * of two prefixes. search() runs one scanning task under invokeAll with a time limit, and the
 * executor cancels that task when the time runs out. While the scan runs, the scan callback adds
 * matching devices to addressSet. After the task ends, the set is passed to BXLBluetoothLE and
 * returned as a read-only view.
 */
package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.bixolon.commonlib.log.LogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;


public final class LEDeviceSearcher
{

	private static String 			TAG                       	= "LEDeviceSearcher";
	/**
	 * Built when the object is created. getDefaultAdapter returns null where Bluetooth is
	 * unsupported, and the scanner is null while Bluetooth is off; either case makes construction
	 * or scanning fail.
	 */
	private BluetoothAdapter  		bluetoothAdapter 			= BluetoothAdapter.getDefaultAdapter();
	private BluetoothLeScanner 		bluetoothLeScanner 			= bluetoothAdapter.getBluetoothLeScanner();
	/**
	 * Never cleared, so reusing one instance keeps devices found by earlier searches.
	 */
	Set<BluetoothDevice> 			addressSet 					= new HashSet<BluetoothDevice>();


	public LEDeviceSearcher(){

	}

	public Set<BluetoothDevice> search(int timeout) throws InterruptedException
	{

		LogService.LogI(2, "TAG", "search("+timeout+") start");

		List<Callable<Void>> tasks = new LinkedList<Callable<Void>>();

		tasks.add(new SenderCallable(bluetoothAdapter));

		final ExecutorService executorService = Executors.newCachedThreadPool();


		try
		{     	
			// Tasks still running when the timeout expires are cancelled with an interrupt, so
			// get() usually throws a CancellationException here, which is logged and not thrown.
			final List<Future<Void>> futureList = executorService.invokeAll(tasks, timeout, TimeUnit.MILLISECONDS);

			LogService.LogI(2, "TAG", "search task start");
			for (final Future<Void> future : futureList)
			{
				try
				{
					future.get();
				}
				catch(final CancellationException | ExecutionException e )
				{
					LogService.LogW(2, TAG, e.toString());
				}
			}
			LogService.LogI(2, "TAG", "search task end");

			// Passes the set itself rather than a copy.
			BXLBluetoothLE.setSearchedDevices(addressSet);
			
			LogService.LogI(2, "TAG", "search("+timeout+") end");

			// A read-only view backed by the live set, not a snapshot.
			return Collections.unmodifiableSet(addressSet);
		}

		finally
		{
			executorService.shutdown();

			boolean isTerminatedFlag = false;

			// Each wait lasts up to timeout ms. An interrupt stops the waiting and lets search()
			// finish.
			while(!isTerminatedFlag)
			{
				try
				{
					isTerminatedFlag = executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS);
				}
				catch(final InterruptedException e)
				{

					LogService.LogE(2, TAG, e.getMessage());
					break;
				}
			}
			
			LogService.LogI(2, "TAG", "search finally ");


		}

	}

	private ScanCallback mScanCallback = new ScanCallback(){

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			processResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				processResult(result);
			}
		}

		// Keeps only results that carry manufacturer-specific data and whose address starts with
		// one of the two prefixes. The set removes duplicates.
		private void processResult(ScanResult result) {
			if( result!=null ){
				SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();

				if( manufacturerData!=null ){

					BluetoothDevice bd = result.getDevice();

					if( bd.getAddress().startsWith("74:F0:7D") || bd.getAddress().startsWith("40:19:20") ){
						addressSet.add(bd);	
						LogService.LogI(2, "TAG", "findDevice : "+bd.getAddress());
					}
				}
			}
		}
	};

	/**
	 * An empty filter list applies no filtering, and the low-power mode sets the scan rate. The
	 * scan uses the outer class's bluetoothLeScanner.
	 */
	private class SenderCallable implements Callable<Void>
	{

		public List<ScanFilter> filters = new ArrayList<ScanFilter>();
		public ScanSettings settings    = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();


		final BluetoothAdapter bluetoothAdapter;

		public SenderCallable(final BluetoothAdapter bluetoothAdapter){

			this.bluetoothAdapter = bluetoothAdapter;
		}

		@Override
		public Void call() throws Exception
		{
			// Keep scanning until the executor cancels this task
			try{
				// Keeps calling startScan until the cancellation from invokeAll interrupts this
				// thread.
				while( !Thread.currentThread().isInterrupted() ){
					bluetoothLeScanner.startScan(filters, settings, mScanCallback);
				}
			}finally{
				// Runs even on cancellation, stopping the scan that is tied to mScanCallback.
				bluetoothLeScanner.stopScan(mScanCallback);
			}
			return null;
		}	



	}


}
