/*
 * Wraps one set of Thrift RPCs and two plain HTTP image calls behind callback-style methods. All
 * of them are configured once through the constructor with the server address, the timeout,
 * optional SSL truststore settings and a Handler. Almost every RPC method starts a new Thread that
 * builds its own transport and DalveRixAppService.Client, makes one blocking call, closes the
 * transport and posts the listener callback to _handler, so results arrive on the Handler's
 * thread. Failures are caught as any Exception and reported through the same listener, with
 * ResultCode.Filed (or CreateUserState.FormatError) and the exception message. No connection or
 * client survives between calls, and the only shared state is the configuration fields. PutImage
 * and GetImage use URLConnection and call their listeners on the worker thread, while PostDeviceID
 * runs synchronously on the caller's thread.
 */
package net.dalverix.rpc.sdk;

import android.content.res.AssetManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import net.dalverix.rpc.listener.AddFriendListener;
import net.dalverix.rpc.listener.BuildRecommendLinkListener;
import net.dalverix.rpc.listener.ChangePasswordListener;
import net.dalverix.rpc.listener.CheckAccountStateListener;
import net.dalverix.rpc.listener.CheckAuthCodeListener;
import net.dalverix.rpc.listener.CreateUserListener;
import net.dalverix.rpc.listener.DerectiveUserListener;
import net.dalverix.rpc.listener.GetAllowedCallsCountryListener;
import net.dalverix.rpc.listener.GetBalanceListener;
import net.dalverix.rpc.listener.GetContactsListener;
import net.dalverix.rpc.listener.GetCurrentVersionListener;
import net.dalverix.rpc.listener.GetFriendChangeListListener;
import net.dalverix.rpc.listener.GetImageListener;
import net.dalverix.rpc.listener.GetMissedCallLogListener;
import net.dalverix.rpc.listener.GetPackageInfoListener;
import net.dalverix.rpc.listener.GetPersonalInfoListListener;
import net.dalverix.rpc.listener.GetPersonalInfoListener;
import net.dalverix.rpc.listener.GetPublicDepartmentInfoListener;
import net.dalverix.rpc.listener.GetSignatureListener;
import net.dalverix.rpc.listener.GetfriendListListener;
import net.dalverix.rpc.listener.HowToGetChargeListener;
import net.dalverix.rpc.listener.MakeOffLineCallListener;
import net.dalverix.rpc.listener.MakeOffLineMessageListener;
import net.dalverix.rpc.listener.NotifyOffLineCallMissedListener;
import net.dalverix.rpc.listener.PostDeviceIDListener;
import net.dalverix.rpc.listener.PublishSignatureListener;
import net.dalverix.rpc.listener.PutContactsListener;
import net.dalverix.rpc.listener.PutImageListener;
import net.dalverix.rpc.listener.PutLocationListener;
import net.dalverix.rpc.listener.PutPersonalInfoListener;
import net.dalverix.rpc.thrift.Act;
import net.dalverix.rpc.thrift.DalveRixAppService;
import net.dalverix.rpc.thrift.DalveRixAppService.Client;
import net.dalverix.rpc.thrift.BuildRecommendLinkResult;
import net.dalverix.rpc.thrift.ChackAccountStateResult;
import net.dalverix.rpc.thrift.CreateUserResult;
import net.dalverix.rpc.thrift.CreateUserState;
import net.dalverix.rpc.thrift.DeviceType;
import net.dalverix.rpc.thrift.GetAllowedCallsCountryResult;
import net.dalverix.rpc.thrift.GetBalanceResult;
import net.dalverix.rpc.thrift.GetContactsListResult;
import net.dalverix.rpc.thrift.GetFriendsResult;
import net.dalverix.rpc.thrift.GetMissdeCallLogResult;
import net.dalverix.rpc.thrift.GetPersonalInfoListResult;
import net.dalverix.rpc.thrift.GetPersonalInfoResult;
import net.dalverix.rpc.thrift.GetPublicDepartmentInfoResult;
import net.dalverix.rpc.thrift.GetSignatureResult;
import net.dalverix.rpc.thrift.HowToGetChargeResult;
import net.dalverix.rpc.thrift.LocationInfo;
import net.dalverix.rpc.thrift.PackageInfoResult;
import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.RPCContact;
import net.dalverix.rpc.thrift.RPCResult;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.Signature;
import net.dalverix.rpc.thrift.UserDeviceType;
import net.dalverix.rpc.thrift.VersionInfo;
import net.dalverix.util.Debug;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSSLTransportFactory.TSSLTransportParameters;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * The fields are assigned only in the constructor and only read afterwards, so concurrent calls on
 * one instance share nothing mutable: each call gets its own thread, socket, protocol and client.
 */
public class DalveRixSDK {
	
	/**
	 * Used only on SSL calls, to open the truststore asset named by _certPath; it is reopened on
	 * every call, and it is not touched when _SSLFlag is false.
	 */
	private AssetManager _am;
	/**
	 * When true, each RPC connects through TSSLTransportFactory using the truststore settings
	 * below; when false, it uses a plain TSocket, which must be opened explicitly.
	 */
	private boolean _SSLFlag;
	/**
	 * Path inside the app's assets of the truststore file that _am.open reads on every SSL call.
	 */
	private String _certPath;
	/**
	 * Password handed to setTrustStore together with the opened truststore stream.
	 */
	private String _certPsw;
	/**
	 * Trust manager algorithm name passed as the third argument of setTrustStore.
	 */
	private String _trustManagerType;
	/**
	 * Keystore type of the truststore file, passed as the last argument of setTrustStore.
	 */
	private String _truststoreType;
	/**
	 * Threaded RPC callbacks are posted here, so listeners run on this Handler's thread. PutImage,
	 * GetImage, PostDeviceID and the failure path of the single-number GetPerosnalInfo do not go
	 * through it.
	 */
	private Handler _handler;
	/**
	 * Thrift server port used for every RPC connection, in both SSL and plain mode.
	 */
	private int _Port;
	/**
	 * Thrift server host used for every RPC connection.
	 */
	private String _ServerIP;
	/**
	 * Socket timeout given to both TSocket and getClientSocket. Thrift reads it in milliseconds,
	 * and 0 means waiting without limit.
	 */
	private int _timeOut;
	/**
	 * Base URL of the image HTTP endpoint: PostServer posts to it as is, and GetServer appends a
	 * uuid query string to it.
	 */
	private String _ImageServerHttp;
	
	/**
	 * Only stores the arguments: no socket, truststore or client is created here. Wrong settings
	 * such as a bad asset path or an unreachable host therefore show up later, as a failure result
	 * from the first call that uses them.
	 */
	public DalveRixSDK(boolean SSLFlag, String certPath, String certPassword,
			String trustManagerType, String truststoreType, String ServerIP,
			int ServerPort, Handler handler, int timeOut,String httpImageUrl, AssetManager am) throws IOException {
		this._SSLFlag = SSLFlag;
		this._certPath = certPath;
		this._certPsw = certPassword;
		this._trustManagerType = trustManagerType;
		this._truststoreType = truststoreType;
		this._handler = handler;
		this._Port = ServerPort;
		this._ServerIP = ServerIP;
		this._timeOut = timeOut;
		this._ImageServerHttp = httpImageUrl;
		this._am = am;
	}
	 
	/**
	 * Uploads an image string for a phone number through PostServer on a new thread and reports
	 * the server's response text. A null or empty response counts as failure with a fixed message.
	 * The listener is called on the worker thread rather than posted to _handler, so any UI work
	 * inside it needs its own hand-off to the main thread.
	 */
	public void PutImage(final String Image, final String PhoneNumber, final PutImageListener lis) {
		new Thread(new Runnable() {
			public void run() {
				// Starts as an empty string so the catch branch always passes a non-null value;
				// when PostServer throws, the assignment never completes and the listener receives
				// "".
				String res = "";
				try {
					res = PostServer(_ImageServerHttp, Image, PhoneNumber);
					// The null test comes first so equals is never called on null; a reply whose
					// body is empty is treated the same as no reply.
					if (res == null || res.equals("")) {
						lis.OnPutImageListener(ResultCode.Filed, "上传图片失败!", res);
					} else {
						lis.OnPutImageListener(ResultCode.Succeed, "", res);
					}
				} catch (Exception e) {
					// The exception message may be null for exceptions created without one, so
					// listeners should not assume a non-null description on failure.
					lis.OnPutImageListener(ResultCode.Filed, e.getMessage(), res);
				}
			}
		}).start();
	}
	
	/**
	 * Downloads the image text for uuid through GetServer on a new thread, with the same rules as
	 * PutImage: an empty or null body is a failure with a fixed message, and the callback runs on
	 * the worker thread.
	 */
	public void GetImage(final String uuid, final GetImageListener lis) {
		new Thread(new Runnable() {
			public void run() {
				String res = "";
				try {
					res = GetServer(_ImageServerHttp, uuid);
					if (res == null || res.equals("")) {
						lis.OnGetImageListener(ResultCode.Filed, "下载图片失败!", res);
					} else {
						lis.OnGetImageListener(ResultCode.Succeed, "", res);
					}
				} catch (Exception e) {
					lis.OnGetImageListener(ResultCode.Filed, e.getMessage(), res);
				}
			}
		}).start();
	}
	
	/**
	 * Registers a phone number and device, then reports the result state, user ID, auth code and
	 * active number from CreateUserResult. This is the pattern the other threaded RPC methods
	 * repeat: a new thread and a new connection per call, one blocking RPC, close, then a callback
	 * posted to _handler.
	 */
	public void CreateUser(final String PhoneNumber,final String deviceID,final UserDeviceType deviceType,final CreateUserListener lis)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					// In the SSL branch the truststore asset is opened again on every call.
					// getClientSocket hands back a socket that is already connected, which is why
					// only the plain branch calls transport.open().
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						// A plain TSocket is created unconnected; without the open() below, the
						// first write by the client fails with a transport exception, which the
						// catch turns into a failure callback.
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					// Blocks this worker thread until the server replies or the socket times out.
					// The result is held in a final local so the posted Runnable can capture it.
					final CreateUserResult res = client.CreateUser(PhoneNumber,deviceID, deviceType);
					// The connection is closed before the callback is posted, so listener code
					// never runs while this call still holds the socket.
					transport.close();
					// Posting moves the callback onto the Handler's thread; by the time it runs,
					// this worker thread may already have finished.
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnCreateUserComplete(res.result, res.userID,res.authCode,res.activeNumber);
						}
					});
				}
				catch(final Exception e)
				{
					_handler.post(new Runnable()
					{
						public void run()
						{
							// Every failure, network or server, is reported as
							// CreateUserState.FormatError. The exception message goes in the
							// second argument, the position that carries userID on success, and
							// empty strings fill the auth code and active number.
							lis.OnCreateUserComplete(CreateUserState.FormatError, e.getMessage(),"","");
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Sends the phone number, SMS code, device type and device ID for verification, in that same
	 * order to the client, and reports the RPCResult code and description. Failures print the
	 * stack trace before reporting ResultCode.Filed.
	 */
	public void CheckAuthCode(final String phoneNumber, final String SMScode,final UserDeviceType dType,final String DeviceID, final CheckAuthCodeListener lis)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					// Only code and errorDescribtion of the reply are forwarded; any other
					// RPCResult content is not passed to the listener.
					final RPCResult res = client.CheckAuthCode(phoneNumber, SMScode,dType,DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnCheckAuthCodeComplete(res.code, res.errorDescribtion);
						}
					});
				} 
				catch (final Exception e) {
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnCheckAuthCodeComplete(ResultCode.Filed, e.getMessage());
						}
					});
					
				}
			}
		}).start();		
	}
	
	/**
	 * Uploads the contact list for a phone number and device. The reply is the same
	 * GetFriendsResult type that GetFriendList returns, and its friends field is handed to the
	 * listener. On failure the friends argument is null, so listeners must check it before
	 * iterating.
	 */
	public void PutContacts(final String phoneNumber,final String DeviceID,final List<RPCContact> friends,final PutContactsListener lis) {
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					// The friends list object is serialized by the Thrift client on this worker
					// thread when the request is written, so the caller should leave it unchanged
					// until the callback arrives.
					final GetFriendsResult res = client.PutContacts(phoneNumber, DeviceID,friends);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutContactsComplete(res.code, res.errorDescribtion,res.friends);
						}
					});
				} 
				catch (final Exception e) {
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutContactsComplete(ResultCode.Filed, e.getMessage(),null);
						}
					});
					
				}
			}
		}).start();		
	}

	
	/**
	 * 获取好友列表
	 */
	public void GetFriendList(final String phoneNumber,final String DeviceID,final GetfriendListListener lis) {
		
		// Fetches the friends of the given phone number and device on a new thread: success passes
		// res.friends, failure passes null. Unlike most other methods here, the catch branch
		// prints no stack trace, so the message in the callback is the only record of a failure.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					// The reply carries code, description and friends together; the listener gets
					// all three unchanged.
					final GetFriendsResult res = client.GetFriendList(phoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetfriendListComplete(res.code, res.errorDescribtion,res.friends);
						}
					});    				
				} catch (final Exception e) {
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetfriendListComplete(ResultCode.Filed, e.getMessage(),null);
						}
					});
				}
			}
		}).start();
		
	}
	
	/**
	 * Sends the old and new password with the device ID and type, in this method's parameter
	 * order, and reports only the RPCResult code and description. As in GetFriendList, failures
	 * are not printed, only reported.
	 */
	public void ChangePassword(final String phoneNumber,final String OldPassword, final String NewPassword, final String deviceID,final UserDeviceType dType,final ChangePasswordListener lis) {
		new Thread(new Runnable()
		{
			public void run()
			{  
				try
				{
				
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.ChangePassword(phoneNumber,OldPassword, NewPassword, deviceID,dType);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnChangePasswordComplete(res.code, res.errorDescribtion);
						}
					});   					
				}
				catch(final Exception e)
				{
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnChangePasswordComplete(ResultCode.Filed, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	
	
	/**
	 * Looks up the profile of GetNumber on behalf of PhoneNumber and DeviceID, then spreads the
	 * PersonalInfo fields into separate listener arguments. The reply's code and description are
	 * copied into a new RPCResult so the listener receives the same result shape as the list
	 * overload.
	 */
	public void GetPerosnalInfo(final String GetNumber,final String PhoneNumber,final String DeviceID, final GetPersonalInfoListener lis)
	{
		new Thread(new Runnable()
		{  
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					// The client takes the three strings in the same order as this method's
					// parameters: the looked-up number first, then the caller's number and device.
					final GetPersonalInfoResult res = client.GetPersonalInfo(GetNumber,PhoneNumber,DeviceID);
					transport.close();
					final RPCResult rs=new RPCResult();
					rs.code=res.code;
					rs.errorDescribtion=res.errorDescribtion;
					_handler.post(new Runnable()
					{
						public void run()
						{
							// A reply without info still reports the server's code, with false and
							// nulls in place of the profile fields. A listener must read rs.code
							// to tell a server refusal from a missing profile.
							if(res.info!=null)
							{
							lis.OnGetPersonalInfoComplete(rs, res.info.allowOffLineRequest, res.info.email, res.info.headImage, res.info.id, res.info.nickName,res.info.phoneNumber,res.info.signature);
							}
							else
							{
							lis.OnGetPersonalInfoComplete(rs, false, null, null, null, null,null,null);
							}
						}
					});
				}
				catch(Exception e)
				{
					// This failure path calls the listener directly on the worker thread instead
					// of posting to _handler, so which thread runs the callback depends on whether
					// the call succeeded.
					RPCResult res=new RPCResult();
					res.code=ResultCode.Filed;
					res.errorDescribtion=e.getMessage();
					lis.OnGetPersonalInfoComplete(res, false, null, null, null, null,null,null);
				}
			}
		}).start();
	}
	
	/**
	 * Overload that asks for several numbers in one RPC and passes the reply's infos list through
	 * unchanged, with code and description copied into a fresh RPCResult. On failure the list
	 * argument is null.
	 */
	public void GetPerosnalInfo(final List<String> GetNumbers,final String PhoneNumber,final String DeviceID, final GetPersonalInfoListListener lis)
	{
		new Thread(new Runnable()
		{  
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
                    // The two Debug lines bracket the blocking RPC, so the gap between them in the
                    // log shows how long the server took.
                    Debug.i("", "rpc begain...");
					final GetPersonalInfoListResult res = client.GetPersonalInfoList(GetNumbers,PhoneNumber,DeviceID);
				    Debug.i("", "rpc over...");
					transport.close();
					final RPCResult rs=new RPCResult();
					rs.code=res.code;
					rs.errorDescribtion=res.errorDescribtion;
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetPersonalInfoListComplete(rs,res.infos);
						}
					});
				}
				catch(final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							// The two-argument RPCResult constructor sets code and description in
							// one step: the same pair the success path copies field by field.
							lis.OnGetPersonalInfoListComplete(new RPCResult(ResultCode.Filed, e.getMessage()), null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Uploads a whole PersonalInfo object together with the device ID and reports code and
	 * description. The info object is read on the worker thread while the request is written, so
	 * the caller should not change it before the callback.
	 */
	public void PutPersonalInfo(final PersonalInfo info, final String DeviceID, final PutPersonalInfoListener lis)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.PutPersonalInfo(info, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutPersonalInfoComplete(res.code, res.errorDescribtion);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutPersonalInfoComplete(ResultCode.Filed, e.getMessage());
						}
					});
					
				}
			}
		}).start();
	}
	
	/**
	 * Downloads the contact list stored for a phone number and device through the client's
	 * GetContactsList. Success passes res.contacts and failure passes null, with the code telling
	 * the two apart.
	 */
	public void GetContactList(final String phoneNumber,final String DeviceID,final  GetContactsListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					final GetContactsListResult res = client.GetContactsList(phoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetContactsListComplete(res.code, res.errorDescribtion, res.contacts);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetContactsListComplete(ResultCode.Filed, e.getMessage(),null);
						}
					});
					
				}
			}
		}).start();
	}
	
	/**
	 * Asks for the current app version for a device type and reports a status with download URL,
	 * version string and version number. The client receives dType before DeviceID, the reverse of
	 * this method's parameter order.
	 */
	public void GetCurrentVersion(final String PhoneNumber,final String DeviceID,final UserDeviceType dType, final GetCurrentVersionListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					// A null reply is handled here rather than left to cause a
					// NullPointerException, because the status below depends only on whether a
					// reply arrived.
					final VersionInfo res = client.GetCurrentVersion(PhoneNumber, dType, DeviceID);
					transport.close();
					// The status is built locally from whether a reply exists: null becomes Filed
					// with a fixed message, and any reply becomes Succeed with no description,
					// whatever its contents.
					final RPCResult rc = new RPCResult();
					if (res == null)
					{
						rc.code = ResultCode.Filed;
						rc.errorDescribtion = "获取版本号失败!";
					}
					else
					{
						rc.code = ResultCode.Succeed;
					}
					_handler.post(new Runnable()
					{
						public void run()
						{
							// A null reply and a thrown exception both report null URL and version
							// with versionNumber 0, so a listener that sees 0 should check rc.code
							// before comparing versions.
							if (res == null)
							{
								lis.OnGetCurrentVersionComplete(rc, null, null, 0);
							}
							else
							{
								lis.OnGetCurrentVersionComplete(rc, res.downloadURL, res.version, res.versionNumber);
							}
						}
					});
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetCurrentVersionComplete(new RPCResult(ResultCode.Filed, e.getMessage()), null, null, 0);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Asks the server to place an offline call from PhoneNumber to CalledNumber and passes the
	 * Video flag through unchanged. The client takes the five values in the same order as this
	 * method, and the listener gets code and description only.
	 */
	public void MakeOffLineCall(final String PhoneNumber,final String CalledNumber, final String DeviceID, final UserDeviceType dType,final boolean Video, final MakeOffLineCallListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					final RPCResult res = client.MakeOffLineCall(PhoneNumber, CalledNumber, DeviceID, dType, Video);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnMakeOffLineCallComplete(res.code, res.errorDescribtion);
						}
					});
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnMakeOffLineCallComplete(ResultCode.Filed, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Sends Message text from PhoneNumber to CalledNumber through MakeOffLineMessage, with device
	 * ID and type, in this method's parameter order. The listener gets code and description only.
	 */
	public void MakeOffLineMessage(final String PhoneNumber, final String CalledNumber,final String DeviceID, final UserDeviceType dType, final String Message, final MakeOffLineMessageListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.MakeOffLineMessage(PhoneNumber, CalledNumber, DeviceID, dType, Message);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnMakeOffLineMessageComplete(res.code, res.errorDescribtion);
						}
					});    				
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnMakeOffLineMessageComplete(ResultCode.Filed, e.getMessage());
						}
					});
				}
			}
		}).start();
		
	}
	
	/**
	 * Takes the same arguments as MakeOffLineCall, in the same order, but calls the
	 * NotifyOffLineCallMissed RPC and reports through its own listener type. The two methods
	 * differ only in the remote method and listener.
	 */
	public void NotifyOffLineCallMissed(final String PhoneNumber,final String CalledNumber,final String DeviceID, final UserDeviceType dType, final boolean Video, final NotifyOffLineCallMissedListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.NotifyOffLineCallMissed(PhoneNumber, CalledNumber, DeviceID, dType, Video);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnNotifyOffLineCallMissedComplete(res.code, res.errorDescribtion);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnNotifyOffLineCallMissedComplete(ResultCode.Filed, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Fetches missed-call entries for a phone number and device. Success passes res.callLogs from
	 * GetMissdeCallLogResult, and failure passes null with ResultCode.Filed.
	 */
	public void GetMissedCallLog(final String PhoneNumber,final String DeviceID, final GetMissedCallLogListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final GetMissdeCallLogResult res = client.GetMissedCallLog(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetMissedCallLogComplete(res.code, res.errorDescribtion, res.callLogs);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetMissedCallLogComplete(ResultCode.Filed, e.getMessage(), null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Uploads a Signature object for the phone number. The client receives signature before
	 * DeviceID, the reverse of this method's parameter order, and the listener gets code and
	 * description.
	 */
	public void PublishSignature(final String PhoneNumber,final String DeviceID, final Signature signature, final PublishSignatureListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.PublishSignature(PhoneNumber, signature, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPublishSignatureComplete(res.code, res.errorDescribtion);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPublishSignatureComplete(ResultCode.Filed, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Fetches package details for the phone number and device. res.info goes to the listener on
	 * success, and null goes on failure.
	 */
	public void GetPackageInfo(final String PhoneNumber,final String DeviceID, final GetPackageInfoListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final PackageInfoResult res = client.GetPackageInfo(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetPackageInfoComplete(res.code, res.errorDescribtion, res.info);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetPackageInfoComplete(ResultCode.Filed, e.getMessage(), null);
						}
					});
				}
			}
		}).start();	
	}
	
	/**
	 * Fetches res.ways from HowToGetChargeResult for the phone number and device, with null in its
	 * place when the call throws.
	 */
	public void HowToGetCharge(final String PhoneNumber,final String DeviceID, final HowToGetChargeListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final HowToGetChargeResult res = client.HowToGetCharge(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnHowToGetChargeComplete(res.code, res.errorDescribtion, res.ways);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnHowToGetChargeComplete(ResultCode.Filed, e.getMessage(), null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Requests a link for the phone number and device. Success passes res.link and failure passes
	 * null, always alongside the code that distinguishes them.
	 */
	public void BuildRecommendLink(final String PhoneNumber,final String DeviceID, final BuildRecommendLinkListener lis){
		new Thread(new Runnable()
		{ 
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final BuildRecommendLinkResult res = client.BuildRecommendLink(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnBuildRecommendLinkComplete(res.code, res.errorDescribtion, res.link);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnBuildRecommendLinkComplete(ResultCode.Filed, e.getMessage(), null);
						}
					});
				}
			}
		}).start();	
	}
	
	/**
	 * Adds AddedID as a friend of PhoneNumber. The client takes AddedID and type before DeviceID,
	 * which comes last, and the listener receives the whole RPCResult object rather than separate
	 * code and description.
	 */
	public void AddFriend(final String PhoneNumber, final String DeviceID,final String AddedID,final DeviceType type, final AddFriendListener lis){
		new Thread(new Runnable()
		{  
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.AddFriend(PhoneNumber, AddedID, type, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnAddFriendComplete(res);
						}
					});
				} 
				catch (final Exception e) 
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnAddFriendComplete(new RPCResult(ResultCode.Filed, e.getMessage()));
						}
					});
				}
			}
		}).start();	
	}
	
	/**
	 * Fetches res.countries for the phone number and device; on failure the countries argument is
	 * null.
	 */
	public void GetAllowedCallsCountry(final String PhoneNumber,final String DeviceID, final GetAllowedCallsCountryListener lis){
		new Thread(new Runnable()
		{  
			public void run()
			{
				try 
				{					
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final GetAllowedCallsCountryResult res = client.GetAllowedCallsCountry(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetAllowedCallsCountryComplete(res.code, res.errorDescribtion, res.countries);
						}
					});
					
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetAllowedCallsCountryComplete(ResultCode.Filed, e.getMessage(), null);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Uploads a LocationInfo together with an Act value. The client order is PhoneNumber, info,
	 * act, DeviceID, and the listener receives the whole RPCResult, like AddFriend.
	 */
	public void PutLocationInfo(final String PhoneNumber,final String DeviceID, final LocationInfo info, final Act act, final PutLocationListener lis){
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					final RPCResult res = client.PutLocationInfo(PhoneNumber, info, act, DeviceID);
					transport.close();    				
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutLocationInfo(res);
						}
					}); 
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnPutLocationInfo(new RPCResult(ResultCode.Filed, e.getMessage()));
						}
					});
					
				}
			}
		}).start();	
	}    
	
	//获取公共场所信息    
	public void GetPublicDepartmentInfo(final String PhoneNumber,final String DeviceID, final LocationInfo location, final GetPublicDepartmentInfoListener lis){
		// Queries departments for the given LocationInfo. The client takes location between
		// PhoneNumber and DeviceID, and success passes res.Departments (capital D in the result
		// field) while failure passes null.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}					
					final GetPublicDepartmentInfoResult res = client.GetPublicDepartmentInfo(PhoneNumber,location, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetPublicDepartmentInfoComplete(res.code,res.errorDescribtion,res.Departments);
						}
					});
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetPublicDepartmentInfoComplete(ResultCode.Filed,e.getMessage(),null);
						}
					});
				}
			}
		}).start();	
	}
    
	//查询好友变更列表
    public void GetFriendChangeList(final String PhoneNumber,final String DeviceID,final GetFriendChangeListListener lis) {
		// Uses the same GetFriendsResult shape as GetFriendList but calls GetFriendChangeList, so
		// listeners can share friend-handling code. Failure passes null friends, after printing
		// the stack trace.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}

					final GetFriendsResult res = client.GetFriendChangeList(PhoneNumber, DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetfriendChangeListComplete(res.code, res.errorDescribtion,res.friends);
						}
					});
				} 
				catch (final Exception e) {
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetfriendChangeListComplete(ResultCode.Filed, e.getMessage(),null);
						}
					});
					
				}
			}
		}).start();		
	}
	
    //注销账号
    public void DeRectiveUser(final String PhoneNumber,final String DeviceID, final String Password, final DerectiveUserListener lis)
    {
		// Sends phone number, device ID and password to the client's DeretiveUser RPC, in this
		// method's parameter order. The listener gets code and description only, on the Handler's
		// thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final RPCResult res = client.DeretiveUser(PhoneNumber,DeviceID,Password);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnDerectiveUserListener(res.code, res.errorDescribtion);
						}
					});    				
				} 
				catch (final Exception e) {
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnDerectiveUserListener(ResultCode.Filed, e.getMessage());
						}
					});
					
				}
			}
		}).start();
    }
    
    //获取个性签名
    public void GetSignature(final String PhoneNumber,final String DeviceID, final GetSignatureListener lis)
    {
		// Fetches the Signature stored for the phone number; success passes res.signature and
		// failure passes null.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final GetSignatureResult res = client.GetSignature(PhoneNumber,DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetSignatureListener(res.code,res.errorDescribtion,res.signature);
						}
					});    				
				} 
				catch (final Exception e) 
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetSignatureListener(ResultCode.Filed,e.getMessage(),null);
						}
					});
				}
			}
		}).start();	
    }
    
    //校验账号状态
    public void CheckAccountState(final String PhoneNumber,final String DeviceID, final CheckAccountStateListener lis)
    {
		// Reports res.state from ChackAccountStateResult with its code and description; failure
		// passes a null state, so listeners must check the code before reading it.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final ChackAccountStateResult res = client.CheckAccountState(PhoneNumber,DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnCheckAccountState(res.code,res.errorDescribtion,res.state);
						}
					});    				
				} catch (final Exception e) {
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnCheckAccountState(ResultCode.Filed, e.getMessage(), null);
						}
					});
					
				}
			}
		}).start();
    }
   
    //账号余额
    public void GetBalance(final String PhoneNumber,final String DeviceID, final GetBalanceListener lis)
    {
		// Fetches the balance for the phone number and device; failure passes a null balance along
		// with Filed and the exception message.
		new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					TTransport transport;
					Client client;
					if (_SSLFlag) {
						TSSLTransportParameters params=new TSSLTransportParameters();  
						params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
						transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
					} else {
						transport = new TSocket(_ServerIP, _Port, _timeOut);
						TProtocol protocol = new TBinaryProtocol(transport);
						client = new DalveRixAppService.Client(protocol);
						transport.open();
					}
					final GetBalanceResult res = client.GetBalance(PhoneNumber,DeviceID);
					transport.close();
					_handler.post(new Runnable()
					{
						public void run()
						{
							// GetBalanceResult names its description field errorDescription,
							// unlike the errorDescribtion used by the other result types here.
							lis.OnGetBalanceListener(res.code,res.errorDescription,res.balance);
						}
					});    				
				} 
				catch (final Exception e)
				{
					e.printStackTrace();
					_handler.post(new Runnable()
					{
						public void run()
						{
							lis.OnGetBalanceListener(ResultCode.Filed, e.getMessage(),null);
						}
					});
				}
			}
		}).start();
    }
    
	//提交deviceID（在调用线程中同步执行）
	public void PostDeviceID(final String phoneNumber,final String deviceID, final String password, final UserDeviceType dType, final PostDeviceIDListener lis)
	{
		// Runs entirely on the caller's thread, with no new Thread and no _handler post: it blocks
		// until the RPC finishes or times out, and the listener is called before this method
		// returns. Android can reject network I/O on the main thread with an exception, which the
		// catch below turns into a Filed result, so callers should invoke it from a background
		// thread.
		try
		{
			TTransport transport;
			Client client;
			if (_SSLFlag) {
				TSSLTransportParameters params=new TSSLTransportParameters();  
				params.setTrustStore(_am.open(_certPath), _certPsw,_trustManagerType, _truststoreType);
				transport = TSSLTransportFactory.getClientSocket(_ServerIP, _Port, _timeOut, params);
				TProtocol protocol = new TBinaryProtocol(transport);
				client = new DalveRixAppService.Client(protocol);
			} else {
				transport = new TSocket(_ServerIP, _Port, _timeOut);
				TProtocol protocol = new TBinaryProtocol(transport);
				client = new DalveRixAppService.Client(protocol);
				transport.open();
			}
			// The client's method is named PutDeviceID, and it takes password before dType, in the
			// same order as this method's parameters.
			final RPCResult res = client.PutDeviceID(phoneNumber, deviceID,password, dType);
			transport.close(); 
			// The listener receives the whole RPCResult on the calling thread, so code that calls
			// it from a worker must hand UI work off itself.
			lis.OnPostDeviceIDComplete(res);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures produce a fresh RPCResult with ResultCode.Filed and the exception message,
			// so the listener sees one callback shape for both outcomes.
			lis.OnPostDeviceIDComplete(new RPCResult(ResultCode.Filed, e.getMessage()));
			
		}
	}
	
	/**
	 * Sends a form-style body of phone and image fields as UTF-8 to PostURL and returns the whole
	 * response body with line breaks removed. setDoOutput(true) enables getOutputStream, and for
	 * HTTP URLs it makes the request a POST.
	 */
	private String PostServer(String PostURL, String Image, String PhoneNumber) throws IOException {
		String sTotalString = "";
    	URL url = new URL(PostURL);
		URLConnection l_connection = url.openConnection();
		l_connection.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(l_connection.getOutputStream(), "UTF-8");
		// Every '+' is removed from the phone number, so "+15550100" becomes "15550100". No other
		// characters are changed, and Image is written exactly as given.
		out.write("phone=" + PhoneNumber.replace("+", "") + "&image=" + Image);
		out.flush();
		// Flushing and closing the writer finishes the request body; the response is read only
		// after that.
		out.close();
		
		// getInputStream completes the exchange and throws IOException on an HTTP error status,
		// which PutImage then reports as a failure with the exception message.
		InputStream l_urlStream = l_connection.getInputStream();
		// InputStreamReader without a charset decodes the reply with the platform default charset,
		// while the request was written as UTF-8.
		BufferedReader l_reader = new BufferedReader(new InputStreamReader(l_urlStream));
		String sCurrentLine = "";
		
		// readLine drops line terminators, so a body of "ab\ncd" comes back as "abcd"; an empty
		// body returns "", which PutImage treats as failure.
		while ((sCurrentLine = l_reader.readLine()) != null) {
		    sTotalString += sCurrentLine;
		}
		
		return sTotalString;
    }
	
	/**
	 * Fetches text from the image server with a GET. The URL is _ImageServerHttp followed by
	 * "?uuid=" and the uuid, so a base "B" and uuid "42" give "B?uuid=42".
	 */
	private String GetServer(String PostURL, String uuid) throws IOException {
    	URL u = new URL(_ImageServerHttp + "?uuid=" + uuid);
    	URLConnection uc = u.openConnection();

	    // The reply is decoded with the platform default charset, as in PostServer, and an HTTP
	    // error status makes getInputStream throw, which GetImage reports as a failure.
	    BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));

	    StringBuilder sb = new StringBuilder();

	    // Loops until readLine returns null at the end of the stream, appending lines without
	    // separators. An empty body yields "", which GetImage treats as failure.
	    for (;;) {
	        String line = in.readLine();

	        if (line == null) {
	            return sb.toString();
	        }

	        sb.append(line);
	    }
	} 
}
