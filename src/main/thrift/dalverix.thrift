/*
 * RPC schema of DalveRixAppService, written from its callers: rpc/sdk/DalveRixSDK
 * (each client call, its arguments and the result fields it reads), rpc/listener/*,
 * util/ContactsUtil and the ui classes that read the results.
 * Field names keep the spelling the code reads (errorDescribtion, but errorDescription
 * in GetBalanceResult). Field order gives the all-fields constructors the code calls.
 */
namespace java net.dalverix.rpc.thrift

enum ResultCode {
	Succeed = 0,
	Filed = 1
}

enum CreateUserState {
	Success = 0,
	FormatError = 1,
	ExceedMaxRegTimes = 2
}

enum UserDeviceType {
	Android = 0
}

enum DeviceType {
	Android = 0
}

/* what PutLocationInfo does with the location */
enum Act {
	Add = 0,
	Remove = 1
}

/* state of an uploaded phone-book entry */
enum ContactState {
	None = 0,
	New = 1,
	Deleted = 2
}

/* state of a friend reported back: Changed has a profile to fetch, Deactived is gone */
enum FriendState {
	Changed = 0,
	Deactived = 1
}

enum AccountState {
	Normal = 0,
	Deactived = 1
}

struct RPCResult {
	1: ResultCode code,
	2: string errorDescribtion
}

struct CreateUserResult {
	1: CreateUserState result,
	2: string userID,
	3: string authCode,
	4: string activeNumber
}

/* new RPCContact("", owner, number, name, state) */
struct RPCContact {
	1: string id,
	2: string ownerPhoneNumber,
	3: string contactPhoneNumber,
	4: string contactName,
	5: ContactState state
}

struct DalveRixFriend {
	1: string phoneNumber,
	2: FriendState state
}

struct GetFriendsResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<DalveRixFriend> friends
}

struct Signature {
	1: string message,
	2: string dateTime
}

struct PersonalInfo {
	1: string id,
	2: string phoneNumber,
	3: string nickName,
	4: string email,
	5: binary headImage,
	6: Signature signature,
	7: bool allowOffLineRequest
}

struct GetPersonalInfoResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: PersonalInfo info
}

struct GetPersonalInfoListResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<PersonalInfo> infos
}

struct GetContactsListResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<RPCContact> contacts
}

struct VersionInfo {
	1: string downloadURL,
	2: string version,
	3: i32 versionNumber
}

/* a call to an offline user, recorded by NotifyOffLineCallMissed */
struct RPCMissedCallLog {
	1: string phoneNumber,
	2: string time,
	3: bool video
}

struct GetMissdeCallLogResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<RPCMissedCallLog> callLogs
}

struct PackageInfo {
	1: string name,
	2: string description
}

struct PackageInfoResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: PackageInfo info
}

struct GetChargeWay {
	1: string name,
	2: string url
}

struct HowToGetChargeResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<GetChargeWay> ways
}

struct BuildRecommendLinkResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: string link
}

struct AllowedCallCountry {
	1: string name,
	2: string code
}

struct GetAllowedCallsCountryResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<AllowedCallCountry> countries
}

struct LocationInfo {
	1: double latitude,
	2: double longitude
}

struct PublicDepartment {
	1: string name,
	2: string phoneNumber,
	3: LocationInfo location
}

struct GetPublicDepartmentInfoResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: list<PublicDepartment> Departments
}

struct GetSignatureResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: Signature signature
}

struct ChackAccountStateResult {
	1: ResultCode code,
	2: string errorDescribtion,
	3: AccountState state
}

struct GetBalanceResult {
	1: ResultCode code,
	2: string errorDescription,
	3: double balance
}

service DalveRixAppService {
	CreateUserResult CreateUser(1: string phoneNumber, 2: string deviceID, 3: UserDeviceType deviceType),
	RPCResult CheckAuthCode(1: string phoneNumber, 2: string authCode, 3: UserDeviceType deviceType, 4: string deviceID),
	RPCResult PutDeviceID(1: string phoneNumber, 2: string deviceID, 3: string password, 4: UserDeviceType deviceType),
	RPCResult ChangePassword(1: string phoneNumber, 2: string oldPassword, 3: string newPassword, 4: string deviceID, 5: UserDeviceType deviceType),
	RPCResult DeretiveUser(1: string phoneNumber, 2: string deviceID, 3: string password),
	ChackAccountStateResult CheckAccountState(1: string phoneNumber, 2: string deviceID),

	GetFriendsResult PutContacts(1: string phoneNumber, 2: string deviceID, 3: list<RPCContact> contacts),
	GetFriendsResult GetFriendList(1: string phoneNumber, 2: string deviceID),
	GetFriendsResult GetFriendChangeList(1: string phoneNumber, 2: string deviceID),
	GetContactsListResult GetContactsList(1: string phoneNumber, 2: string deviceID),
	RPCResult AddFriend(1: string phoneNumber, 2: string addedID, 3: DeviceType type, 4: string deviceID),

	GetPersonalInfoResult GetPersonalInfo(1: string getNumber, 2: string phoneNumber, 3: string deviceID),
	GetPersonalInfoListResult GetPersonalInfoList(1: list<string> getNumbers, 2: string phoneNumber, 3: string deviceID),
	RPCResult PutPersonalInfo(1: PersonalInfo info, 2: string deviceID),
	RPCResult PublishSignature(1: string phoneNumber, 2: Signature signature, 3: string deviceID),
	GetSignatureResult GetSignature(1: string phoneNumber, 2: string deviceID),

	RPCResult MakeOffLineCall(1: string phoneNumber, 2: string calledNumber, 3: string deviceID, 4: UserDeviceType deviceType, 5: bool video),
	RPCResult MakeOffLineMessage(1: string phoneNumber, 2: string calledNumber, 3: string deviceID, 4: UserDeviceType deviceType, 5: string message),
	RPCResult NotifyOffLineCallMissed(1: string phoneNumber, 2: string calledNumber, 3: string deviceID, 4: UserDeviceType deviceType, 5: bool video),
	GetMissdeCallLogResult GetMissedCallLog(1: string phoneNumber, 2: string deviceID),

	VersionInfo GetCurrentVersion(1: string phoneNumber, 2: UserDeviceType deviceType, 3: string deviceID),
	PackageInfoResult GetPackageInfo(1: string phoneNumber, 2: string deviceID),
	HowToGetChargeResult HowToGetCharge(1: string phoneNumber, 2: string deviceID),
	GetBalanceResult GetBalance(1: string phoneNumber, 2: string deviceID),
	BuildRecommendLinkResult BuildRecommendLink(1: string phoneNumber, 2: string deviceID),
	GetAllowedCallsCountryResult GetAllowedCallsCountry(1: string phoneNumber, 2: string deviceID),
	RPCResult PutLocationInfo(1: string phoneNumber, 2: LocationInfo info, 3: Act act, 4: string deviceID),
	GetPublicDepartmentInfoResult GetPublicDepartmentInfo(1: string phoneNumber, 2: LocationInfo location, 3: string deviceID)
}
