/*
 * Checks each non-excluded request against the request data recorded for its HTTP session, and
 * treats a mismatch as a hijacked session. init loads a resource bundle whose keys select the
 * checks, the carrier user-agent substrings, the mobile address ranges, the excluded extensions
 * and the error pages per device. doFilter passes excluded extensions straight through and sends
 * the rest to doFilter2, which builds a SessionInfo for the current request and compares it with
 * the one stored in the session. The stored record is written back after every check, and a hijack
 * forwards to the configured error page, optionally after invalidating the session.
 */
package jp.co.evlaren.filters;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SISecureSessionFilter implements Filter {
	
	private static Logger logger = Logger.getLogger(SISecureSessionFilter.class);
	
	/**
	 * Set by init and read on every request: getMode flags, forward targets and the mobileaddr
	 * ranges all come from this bundle.
	 */
	private ResourceBundle configure;
	
	private boolean disabled = false;
	
	/**
	 * Name of a request header to read the client address from instead of the socket address;
	 * stays null unless the bundle has remote_addr_instead_of.
	 */
	private String anotherRemoteAddressHeader = null;
	
	private static final String SI_SESSION_INFO_ID = "SISessionInfoID";
	private static final String REMOTE_ADDR_INSTEAD_OF = "remote_addr_instead_of"; 
	
	/**
	 * Suffixes compared against the lower-cased request URI, so they only match when configured in
	 * lower case.
	 */
	private List excludeExtensionsList = new ArrayList();
	
	/**
	 * Bits per address byte, used by isMatch to turn a prefix length into whole and partial bytes.
	 */
	private static final int OCTET = 8;
	
	/**
	 * 初期化処理
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("init: start");
		// The init parameter is a ResourceBundle base name; if it is absent or the bundle cannot
		// be found, the catch below turns the failure into a ServletException.
		String resourceName = filterConfig.getInitParameter("Configures");
		try {
			this.configure = ResourceBundle.getBundle(resourceName);
			
			logger.info("Configuration resource has loaded.");
			
			// Keys are matched by prefix, so several entries such as useragent.docomo.1 and
			// useragent.docomo.2 can feed one list.
			for (Enumeration e = this.configure.getKeys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String value = this.configure.getString(key);
				
				logger.debug(key + "=" + value);
				
				if( key.equals(REMOTE_ADDR_INSTEAD_OF)) this.anotherRemoteAddressHeader = value;
				// The user-agent lists are static on DeviceInfo, shared by every instance of this
				// filter, and each init appends to them.
				if( key.startsWith("useragent.docomo") ) DeviceInfo.userAgentDocomo.add(value);
				if( key.startsWith("useragent.au") ) DeviceInfo.userAgentAu.add(value);
				if( key.startsWith("useragent.softbank") ) DeviceInfo.userAgentSoftbank.add(value);
				if( key.startsWith("useragent.other") ) DeviceInfo.userAgentOther.add(value);
				if( key.startsWith("filter.exclude_extension") ) excludeExtensionsList.add(value);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			logger.warn("Missing configuration resource ("+resourceName+").");
			// Marks the filter unusable so doFilter refuses requests instead of running without
			// configuration.
			this.disabled = true;
			throw new ServletException(e.getMessage(), e);
		}
		logger.debug("init: end");
		return;
	}

	/**
	 * ２重アクセスの時に第２のアクセスどうすると良いのか、の動作を実現するためのフィルタ（追加）
	 * 
	 * @param javax.servlet.ServletRequest req
	 * @param javax.servlet.ServletResponse res
	 * @param javax.servlet.FilterChain chain
	 * */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	throws IOException, ServletException {
		if( this.disabled ) throw new ServletException("DISABLED");
		//-- 初期化ができていないと処理続けない
		
		try{
			HttpServletRequest httpRequest = (HttpServletRequest)req;
			// Lower-cased so that a request for /A.GIF still matches an excluded ".gif".
			String requestUri = httpRequest.getRequestURI().toLowerCase();
			
			boolean isNotApplicatable = false;
			//-- ファイルの種類の判定
			for( int i=0; i<excludeExtensionsList.size(); i++ ){
				String extention = (String)excludeExtensionsList.get(i);
				// Every configured suffix is tested, and one match is enough to skip the session
				// check.
				isNotApplicatable |= (requestUri.endsWith(extention)); 
			}
			
			if( isNotApplicatable ){
				logger.debug("doFilter: requested url is excluded.");
				chain.doFilter(req, res);
			} else {
				logger.debug("doFilter: requested url needs a session-check.");
				// Only non-excluded requests reach the synchronized check, so static files are not
				// serialized through it.
				this.doFilter2(req, res, chain);
			}
		} catch (RuntimeException re){
			//-- 実行時例外はログ出力し、上位にはServletExceptionとして投げる
			logger.error("filtering error : "+re.getMessage(), re);
			throw new ServletException(re);
		}
	}

	/**
	 * Synchronized on the filter instance, so only one checked request at a time runs the
	 * read-compare-store of the session record.
	 */
	synchronized private void doFilter2(ServletRequest req, ServletResponse res, FilterChain chain) 
	throws IOException, ServletException {
		try{
			HttpServletRequest httpRequest = (HttpServletRequest)req;
			//-- 最初のアクセス情報の取得
			SessionInfo first = this.getFirstAccessInfo(httpRequest);
			//-- 現在のアクセス情報の取得
			SessionInfo current = this.getCurrentAccessInfo(httpRequest);
			//-- 最初のアクセス情報が取れない場合は、そこでcurrent情報を突っ込む
			if( first == null ) {
				// On the first checked request of a session, first and current are the same
				// object, so every comparison of first with current finds no difference; the
				// subnet check still looks only at current.
				first = current;
			}
			
			//-- 最初と現在のアクセス情報を比較して、
			//	 第二のアクセスかをチェックする
			boolean hijacked = false;
			{
				// Every enabled check runs and the results are OR-ed, so one failing check is
				// enough; the per-device keys are picked from the current request's user agent.
				if( this.checkAlreadyHijacked() ){
					// Because the result is stored back into first, a session once flagged stays
					// flagged on every later request while this mode is on.
					boolean r = first.isHijacked();
					hijacked |= r;
					logger.debug("result="+r);
				}
				if( this.checkDifferentIPArea() ) {
					// Compares the PC/MOBILE category, which comes from whether the address fell
					// into any mobileaddr range.
					boolean r = !(first.isFrom().equals( current.isFrom() ));
					hijacked |= r;
					logger.debug("result="+r);
				}
				if( this.checkDifferentRemoteAddr(current) ){
					boolean r = !(first.getRemoteAddr().equals( current.getRemoteAddr() ));
					hijacked |= r;
					logger.debug("result="+r);
				}
				if( this.checkDifferentUserAgent(current) ){
					boolean r = !(first.getUserAgent().equals( current.getUserAgent() ));
					hijacked |= r;
					logger.debug("result="+r);
				}
				if( this.checkDifferentDevice(current) ){
					// hasSameValues also fills first's cache entries, and that change is kept
					// because first is stored back below.
					boolean r = !(first.getDeviceInfo().hasSameValues( current.getDeviceInfo() ));
					hijacked |= r;
					logger.debug("result="+r);
				}
				if( this.checkDifferentSubnet(current) ){
					// Checks only the current request: its user-agent carrier must agree with the
					// mobileaddr key its address matched.
					boolean r = !(current.usesCorrectSubnet());
					hijacked |= r;
					logger.debug("result="+r);
				}
			}
			
			// Written into both records so the stored one carries the result for the
			// already_hijacked check on the next request.
			first.put(SessionInfo.HIJACKED, hijacked);
			current.put(SessionInfo.HIJACKED, hijacked);
			
			//-- 次回アクセス時の基準アクセス情報とするために
			//	 最初のアクセス情報を保持しなおす
			httpRequest.getSession(true).setAttribute(SI_SESSION_INFO_ID, first);
			
			//-- ２重アクセスが検出された場合
			if( hijacked ){
				logger.warn("A Session Hijack was detected.");
				logger.warn("first  ="+toLogString(first));
				logger.warn("current="+toLogString(current));
				//-- 設定に従って、セッションを無効にする
				if( this.invalidateHijackedSession() ){
					// Runs after the record was stored, so the invalidated session takes that
					// record with it.
					httpRequest.getSession(true).invalidate();
				}
				//-- forward：該当アクセスに対するエラーページへ転送する
				logger.warn("error-url : "+getForwarded(current));
				// Forwards instead of continuing the chain, so the protected resource is not
				// served for a flagged request; a missing after_hijacked key throws and becomes a
				// ServletException.
				httpRequest.getRequestDispatcher( getForwarded(current) ).forward(req, res);
				return;
			}
			
			//-- 正常アクセス時はそのまま次に渡して処理を終わる
			//-- 正常アクセスはdebugログレベルを出力しておく
			logger.debug("Safe Access: current="+toLogString(current));
			chain.doFilter(req, res);
		} catch (RuntimeException re){
			throw new ServletException(re);
		}
	}
	
	//-- ログ出力用：セッションIDは伏せる
	private String toLogString( SessionInfo info ){
		// Works on a shallow copy so the masked session id never reaches the stored record.
		Map copy = new HashMap(info);
		if( copy.containsKey(SessionInfo.SESSION_ID) ) copy.put(SessionInfo.SESSION_ID, "****");
		return copy.toString();
	}
	
	
	/**
	 * destroy
	 */
	public void destroy() {
		logger.debug("destroy");
		return;
	}
	
	private String getRemoteAddr( HttpServletRequest request ){
		String remoteAddr = request.getRemoteAddr();
		if( this.anotherRemoteAddressHeader != null ){
			remoteAddr = request.getHeader(this.anotherRemoteAddressHeader);
			//-- プロキシを複数経由すると「client, proxy1, ...」となるので、先頭のアドレスを使う
			if( remoteAddr != null ) remoteAddr = remoteAddr.split(",", 2)[0].trim();
		}
		if( remoteAddr == null ){
			remoteAddr = new String("");
		}
		return remoteAddr;
	}
	private String getForwarded( SessionInfo sessionInfo ){
		// Key is after_hijacked. followed by the device name, so each of pc, docomo, au, softbank
		// and other needs an entry or the forward fails.
		return this.configure.getString("after_hijacked."+getDeviceName(sessionInfo));
		//-- pc, docomo, au, softbank, other
		//-- after_hijacked.pc=/workflow/main/login_model.jsp
		//-- 場合によって、アクセス種別ごとに飛ばす先を変えると良い
	}
	
	/**
	 * 既にアクセスできている場合には弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkAlreadyHijacked(){
		return getMode("mode.already_hijacked");
	}
	/**
	 * 異なるIPエリアからのアクセスを弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkDifferentIPArea(){
		return getMode("mode.different_ip_area");
	}
	/**
	 * 異なるリモートアドレスからのアクセスを弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkDifferentRemoteAddr( SessionInfo se ){
		// Builds a key such as mode.docomo.different_remote_addr, letting each device type enable
		// checks separately.
		return getMode("mode."+this.getDeviceName(se)+".different_remote_addr");
	}
	/**
	 * 異なるブラウザからのアクセスを弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkDifferentUserAgent( SessionInfo se ){
		return getMode("mode."+this.getDeviceName(se)+".different_user_agent");
	}
	/**
	 * デバイス情報（携帯のシリアル番号とか）が異なるアクセスを弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkDifferentDevice( SessionInfo se ){
		return getMode("mode."+this.getDeviceName(se)+".different_device");
	}
	/**
	 * 異なるサブネットからのアクセスを弾く。
	 * true の場合は弾く。
	 * false の場合は弾かない。
	 * */
	private boolean checkDifferentSubnet( SessionInfo se ){
		return getMode("mode."+this.getDeviceName(se)+".different_subnet");
	}
	
	/**
	 * Order decides ties: a user agent matching both the docomo and au lists counts as docomo; one
	 * matching no list is pc.
	 */
	private String getDeviceName( SessionInfo se ){
		if( se.isDocomo() ) return "docomo";
		if( se.isAu() ) return "au";
		if( se.isSoftbank() ) return "softbank";
		if( se.isOther() ) return "other";
		return "pc";
	}
	
	/**
	 * ハイジャックを検出した場合にセッションを無効にする。
	 * true の場合は無効にする。
	 * false の場合は無効にしない。
	 * */
	private boolean invalidateHijackedSession(){
		return getMode("hijacked_session_invalidate");
	}
	
	/**
	 * A check is enabled only by the exact value "1"; a missing key throws
	 * MissingResourceException, which is caught and read as disabled.
	 */
	private boolean getMode( String key ){
		//-- 設定がない場合は false とする
		boolean result = false;
		try{
			String v = this.configure.getString(key);
			result = v.equals("1");
		}
		catch(Exception e) {
			result = false;
		}
		if(result) logger.debug("checkMode: " + key);
		return result;
	}
	
	private DeviceInfo getDeviceInfo( HttpServletRequest request ){
		DeviceInfo info = new DeviceInfo();
		
		String userAgent = request.getHeader( DeviceInfo.HTTP_USER_AGENT );
		String dcmGuid = request.getHeader( DeviceInfo.HTTP_X_DCMGUID );
		String ezNo = request.getHeader( DeviceInfo.HTTP_X_UP_SUBNO );
		String jphoneUid = request.getHeader( DeviceInfo.HTTP_X_JPHONE_UID );
		String docomoUserId = request.getParameter( DeviceInfo.PARAM_UID );
		
		if(userAgent == null ) userAgent = "";
		if(dcmGuid == null ) dcmGuid = "";
		if(ezNo == null ) ezNo = "";
		if(jphoneUid == null ) jphoneUid = "";
		if(docomoUserId == null ) docomoUserId = "";
		
		// Every field is stored, using the empty string when absent, so all DeviceInfo maps have
		// the same key set, which hasSameValues requires.
		info.put(DeviceInfo.HTTP_USER_AGENT, userAgent);
		info.put(DeviceInfo.HTTP_X_DCMGUID, dcmGuid);
		info.put(DeviceInfo.HTTP_X_UP_SUBNO, ezNo);
		info.put(DeviceInfo.HTTP_X_JPHONE_UID, jphoneUid);
		info.put(DeviceInfo.PARAM_UID, docomoUserId);
		
		
		
		//-- 初回時のみ、docomo_guid, ezweb_serial_no の値をキャッシュに乗せておく
		info.put(DeviceInfo.CACHE_HTTP_X_DCMGUID, "");
		info.put(DeviceInfo.CACHE_PARAM_UID, "");
		
		info.put(DeviceInfo.UA_FOMA_SER, "");
		info.put(DeviceInfo.UA_FOMA_ICC, "");
		info.put(DeviceInfo.UA_MOVA_SER, "");
		
		info.put(DeviceInfo.UA_SOFTBANK_SN, "");
		
		Matcher matcher = null;
		// The serial patterns depend on the user-agent version marker; when the marker or pattern
		// is absent the entry keeps its empty value.
		if( userAgent.indexOf("DoCoMo/2.0") >= 0 ){
			matcher = Pattern.compile("(ser[a-zA-Z0-9]{15})").matcher(userAgent);
			String ser ="";
			if(matcher.find()) {
				ser = matcher.group();
			}
			info.put(DeviceInfo.UA_FOMA_SER, ser);
			
			matcher = Pattern.compile("(icc[a-zA-Z0-9]{20})").matcher(userAgent);
			String icc ="";
			if(matcher.find()) {
				icc = matcher.group();
			}
			info.put(DeviceInfo.UA_FOMA_ICC, icc);
		}
		if( userAgent.indexOf("DoCoMo/1.0") >= 0 ){
			matcher = Pattern.compile("(ser[a-zA-Z0-9]{11})").matcher(userAgent);
			String ser ="";
			if(matcher.find()) {
				ser = matcher.group();
			}
			info.put(DeviceInfo.UA_MOVA_SER, ser);
		}
		
		// Tried on every user agent, not only Softbank ones: "SN" followed by 15 digits.
		matcher = Pattern.compile("(SN[0-9]{15})").matcher(userAgent);
		String sn = "";
		if(matcher.find()) {
			sn = matcher.group();
		}
		info.put(DeviceInfo.UA_SOFTBANK_SN, sn);
		
		return info;
	}

	private SessionInfo getFirstAccessInfo( HttpServletRequest request ){
		// getSession(true) creates the session if needed, so the lookup returns null only when no
		// record was stored yet.
		HttpSession session = request.getSession(true);
		SessionInfo info = (SessionInfo)session.getAttribute(SI_SESSION_INFO_ID);
		return info;
	}
	
	private SessionInfo getCurrentAccessInfo( HttpServletRequest request ){
		HttpSession session = request.getSession(true);
		SessionInfo info = new SessionInfo();
		
		// The session id is kept in the record, and toLogString masks it when the record is
		// logged.
		info.put(SessionInfo.SESSION_ID, session.getId());
		info.put(SessionInfo.REMOTE_ADDR, getRemoteAddr(request));
		info.put(SessionInfo.DEVICE_INFO, getDeviceInfo(request));
		
		String isFrom = SessionInfo.FROM_PC;
		
		MobileSubnet ms = this.getMobileSubnet(request);
		// The category is MOBILE only if the address fell into a configured mobileaddr range.
		if( ms.isMatched() ) isFrom = SessionInfo.FROM_MOBILE;
		info.put(SessionInfo.MOBILE_SUBNET, ms);
		info.put(SessionInfo.IS_FROM, isFrom);
		
		info.put(SessionInfo.HIJACKED, false);
		
		return info;
	}
	
	private MobileSubnet getMobileSubnet( HttpServletRequest request ){
		if( this.configure == null ) return new MobileSubnet();
		
		boolean matched = false;
		try{
			String accessed = getRemoteAddr(request);
			
			// Resolved by InetAddress, so a host name is looked up rather than parsed; an
			// unresolvable value throws and is rethrown below.
			InetAddress addr1 = InetAddress.getByName(accessed);
			MessageFormat mf = new MessageFormat("{0}/{1}");
			// Bundle key order is not specified, so with overlapping ranges the returned key
			// depends on enumeration order.
			for (Enumeration e = this.configure.getKeys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String val = this.configure.getString(key);
				if( !key.startsWith("mobileaddr") ) continue;
				
				Object[] parts = mf.parse(val);

				InetAddress addr2 = InetAddress.getByName( parts[0].toString() );
				int mask = Integer.parseInt( parts[1].toString() ); 
				
				matched = isMatch(addr1, addr2, mask);
				if( matched ) {
					logger.debug( "Accessed IP address("+accessed+") MATCHED for the pattern("+val+")");
					return new MobileSubnet(key, val);
				}
			}
		}
		catch(Exception e) {
			matched = false;
			// Any failure (parse, lookup, number) becomes an IllegalArgumentException, which
			// doFilter2 rethrows as ServletException.
			throw new IllegalArgumentException( e.getMessage() );
		}
		
		logger.debug("matched="+matched);
		return new MobileSubnet();
	}
	
	private boolean isMatch(InetAddress addr1, InetAddress addr2, int mask){
		return isMatch( addr1.getAddress(), addr2.getAddress(), mask );
	}
	/**
	 * 2つのアドレスの先頭 mask ビットが一致するかを判定する。
	 */
	private boolean isMatch(byte[] addr1, byte[] addr2, int mask ){
		// An IPv4 address never matches an IPv6 range because the byte arrays differ in length; a
		// prefix of 0 passes this test and the loop returns true.
		if( addr1.length != addr2.length || mask<0 || mask > addr1.length * OCTET ){
			return false;
		}
		
		boolean result = true;
		
		// Each pass consumes 8 bits of the prefix; with mask 20 the first two bytes are compared
		// whole, the third by its top 4 bits (shift 8-4), and the loop stops when mask drops to
		// -4.
		for(int i=0; i<addr1.length; ){
			if(mask<=0) break;
			//-- 最後のオクテットでシフト
			int shift = 0;
			if( mask/OCTET == 0 ){
				shift = OCTET - (mask % OCTET);
			}
			// Bytes are signed, but both sides are shifted the same way, so equal top bits still
			// give equal results.
			result &= addr1[i] >> shift ==  addr2[i] >> shift;
			i++;
			mask -= OCTET;
		}
		
		return result;
	}
	
	/**
	 * A HashMap holding one request's data, stored as a session attribute as the reference for
	 * later requests of the same session.
	 */
	static public class SessionInfo extends HashMap {
		private static final long serialVersionUID = 1L;
		
		public static final String SESSION_ID = "SESSION_ID";
		public static final String HIJACKED = "HIJACKED";
		public static final String IS_FROM = "IS_FROM";
		public static final String MOBILE_SUBNET = "MOBILE_SUBNET";
		public static final String REMOTE_ADDR = "REMOTE_ADDR";
		public static final String DEVICE_INFO = "DEVICE_INFO"; 
		
		public static final String FROM_PC = "PC";
		public static final String FROM_MOBILE = "MOBILE";
		
		
		public boolean isFirstAccess(){
			return this.isEmpty();
		}
		
		/**
		 * A missing HIJACKED entry counts as not hijacked.
		 */
		public boolean isHijacked(){
			Boolean b = (Boolean)get(HIJACKED);
			return !(b==null) && b.booleanValue();
		}
		
		/**
		 * docomo/au/softbankからのアクセスかどうかを判定する。文字列の一部で判断しているので、厳密な判定にはならない。
		 *  */
		public boolean isDocomo(){
			return this.getDeviceInfo().isDocomo();
		}
		public boolean isAu(){
			return this.getDeviceInfo().isAu();
		}
		public boolean isSoftbank(){
			return this.getDeviceInfo().isSoftbank();
		}
		public boolean isOther(){
			return this.getDeviceInfo().isOther();
		}
		/**
		 * Returns FROM_PC or FROM_MOBILE as stored by getCurrentAccessInfo.
		 */
		public String isFrom(){
			return get(IS_FROM).toString(); //-- cf.> FROM_PC,FROM_MOBILE  
		}
		
		public String getRemoteAddr(){
			return get(REMOTE_ADDR).toString();
		}
		public String getUserAgent(){
			return this.getDeviceInfo().getUserAgent(); //-- cf.> DeviceInfo#getUserAgent()
		}
		
		public DeviceInfo getDeviceInfo(){
			return (DeviceInfo)get(DEVICE_INFO);
		}
		
		public MobileSubnet getMobileSubnet(){
			return (MobileSubnet)get(MOBILE_SUBNET);
		}
		
		public boolean isFromPC(){
			return (this.isFrom().equals(FROM_PC));
		}
		public boolean isFromMobile(){
			return (this.isFrom().equals(FROM_MOBILE));
		}
		
		public boolean usesCorrectSubnet(){
			//-- 取得したサブネットがuser-agentが指しているものと合致するか
			//-- 合致しなければ、正しいサブネットが指定してきていないと判断
			DeviceInfo di = this.getDeviceInfo();
			MobileSubnet ms = this.getMobileSubnet();
			boolean debug = true;
			if( debug ) logger.debug( "start" );
			// A carrier user agent must come from a range whose key names that carrier; each
			// carrier list that the user agent matches is checked.
			if( di.isDocomo() && !ms.isFromDocomo() ) {
				if( debug ) logger.debug( "docomo" );
				return false;
			}
			if( di.isAu() && !ms.isFromAu() ) {
				if( debug ) logger.debug( "au" );
				return false;
			}
			if( di.isSoftbank() && !ms.isFromSoftbank() ) {
				if( debug ) logger.debug( "softbank" );
				return false;
			}
			if( di.isOther() && !ms.isFromOther() ) {
				if( debug ) logger.debug( "other" );
				return false;
			}
			// A user agent matching no carrier list must not come from any mobile range.
			if( !di.isAnyMobile() && ms.isMatched() ) {
				if( debug ) logger.debug( "pc" );
				return false;
			}
			if( debug ) logger.debug( "passed!" );
			return true;
		}
	}
	
	/**
	 * Result of the mobileaddr lookup: the matching bundle key and its range value, both empty
	 * when nothing matched.
	 */
	static public class MobileSubnet implements Serializable {
		private static final long serialVersionUID = 1L;
		private String matched = "";  //-- もし一致しなければ空にする（初期化もここで行う）
		private String subnet = "";
		
		public MobileSubnet(){}
		public MobileSubnet(String matched, String subnet){
			if(matched != null) this.matched = matched;
			if(subnet != null) this.subnet = subnet;
		}
		
		/**
		 * 一致していなかったら空の文字列
		 */
		public String getMatched(){
			return this.matched;
		}
		
		public String getSubnet(){
			return this.subnet;
		}

		/**
		 * e.g.1. docomo, e.g.2. mobile_docomo, e.g.3. mobile_of_docomo... must be process "mobileaddr" prefix
		 */
		public boolean isFromDocomo(){
			// Matches any key containing the carrier word in any case, so keys like
			// mobileaddr.docomo.1 work.
			return (getMatched().toLowerCase().indexOf("docomo") >= 0);  
		}
		public boolean isFromAu(){
			return (getMatched().toLowerCase().indexOf("au") >= 0);
		}
		public boolean isFromSoftbank(){
			return (getMatched().toLowerCase().indexOf("softbank") >= 0);
		}
		public boolean isFromOther(){
			return (getMatched().toLowerCase().indexOf("other") >= 0);
		}
		
		public boolean isMatched(){
			return !isNotMatched();
		}
		public boolean isNotMatched(){
			return (getMatched().length() == 0);
		}
		
		public String toString(){
			if( this.isMatched() ){
				return "[matched: "+this.getSubnet()+" as "+this.getMatched()+"]";
			}
			return "[not matched]";
		}
	}

	/**
	 * A map of the user-agent header, carrier id headers, the uid parameter, serial numbers parsed
	 * from the user agent and cache entries for the first id seen.
	 */
	static private class DeviceInfo extends HashMap {
		public static List userAgentDocomo = new ArrayList();
		public static List userAgentAu = new ArrayList();
		public static List userAgentSoftbank = new ArrayList();
		public static List userAgentOther = new ArrayList();
		
		private static final long serialVersionUID = 1L;
		public static final String HTTP_USER_AGENT = "user-agent";
		public static final String HTTP_X_DCMGUID = "x-dcmguid";
		public static final String HTTP_X_UP_SUBNO = "x-up-subno";
		public static final String HTTP_X_JPHONE_UID = "x-jphone-uid";
		public static final String UA_FOMA_SER = "FOMA_SER";
		public static final String UA_FOMA_ICC = "FOMA_ICC";
		public static final String UA_MOVA_SER = "MOVA_SER";
		public static final String UA_SOFTBANK_SN = "SOFTBANK_SN";
		public static final String PARAM_UID = "uid";
		public static final String CACHE_HTTP_X_DCMGUID = "CACHE_HTTP_X_DCMGUID";
		public static final String CACHE_PARAM_UID = "CACHE_PARAM_UID";
		
		public String getUserAgent(){
			String ua = (String)get(HTTP_USER_AGENT);
			if( ua == null ) ua = "";
			return ua;
		}
		/**
		 * Substring match: true if the user agent contains any configured entry.
		 */
		private boolean userAgentIsIn( String userAgent,  List list ){
			boolean result = false;
			for(Iterator itr=list.iterator(); itr.hasNext(); ){ result |= (userAgent.indexOf( itr.next().toString() ) >= 0); }
			return result;
		}
		public boolean isDocomo(){
			return userAgentIsIn( this.getUserAgent(), userAgentDocomo );
		}
		public boolean isAu(){
			return userAgentIsIn( this.getUserAgent(), userAgentAu );
		}
		public boolean isSoftbank(){
			return userAgentIsIn( this.getUserAgent(), userAgentSoftbank );
		}
		public boolean isOther(){
			return userAgentIsIn( this.getUserAgent(), userAgentOther );
		}
		
		public boolean isAnyMobile(){
			return isDocomo() || isAu() || isSoftbank() || isOther();
		}
		
		/**
		 * Two DeviceInfos are same or not
		 * return value true -> same
		 */
		public boolean hasSameValues( DeviceInfo that ){
			// Maps each cache key to the original entry whose first non-empty value it keeps.
			Map cacheKeyMap = new HashMap();
			cacheKeyMap.put(CACHE_HTTP_X_DCMGUID, HTTP_X_DCMGUID);
			cacheKeyMap.put(CACHE_PARAM_UID, PARAM_UID);
			
			Set ks1 = this.keySet();
			Set ks2 = that.keySet();
			// Maps with different key sets are never the same; otherwise an entry takes part only
			// when both sides are non-empty.
			if( ks1.equals(ks2) ){
				//-- 一応初期化しておく
				boolean result = true;  // (init value) true -> same info  
				List keyList = new ArrayList(ks1);
				Collections.sort(keyList);
				for(Iterator itr = keyList.iterator(); itr.hasNext(); ){
					String key = (String)itr.next();
					String firstValue = (String)this.get(key);
					String currentValue = (String)that.get(key);
					boolean debug = true;
					if(debug) logger.debug("  key:"+key);
					if(debug) logger.debug("    firstValue  ="+firstValue);
					if(debug) logger.debug("    currentValue="+currentValue);
					// An id that was empty on the first request and present now does not count as
					// a difference here; the cache check covers that.
					if( hasValueBoth(firstValue,currentValue) ){
						//-- 両方ともvalueが設定されている場合だけ判定
						boolean b = firstValue.equals(currentValue);
						result &= b;
						if( debug ) logger.debug("    equals? -> "+b );
					}
					else{
						//-- 片方でもnullやemptyだったら判定しない
						if( debug ) logger.debug("    (not checked)");
					}
					
					// For the two cache keys, first's cached id is also compared with the current
					// request's original id, so once an id is cached a different value means
					// another device.
					if( cacheKeyMap.containsKey(key) ){
						//-- まず、オリジナルのヘッダーを取り出す
						String origKeyName = (String)cacheKeyMap.get(key);
						currentValue = (String)that.get(origKeyName);
						if( debug ) logger.debug("    [cache]firstValue  ="+firstValue);
						if( debug ) logger.debug("    [cache]currentValue="+currentValue);
						
						//-- キャッシュ（初回時に取得できたオリジナルヘッダー）と今リクエストされたヘッダーが一致するか確認
						//-- cf.> SISecureSessionFilter#getDeviceInfo(HttpServletRequest)
						if( hasValueBoth(currentValue,firstValue) ){
							boolean b = firstValue.equals(currentValue);
							result &= b;
							if( debug ) logger.debug("    (cache check:equals?) -> "+b );
						}
						else {
							if( debug ) logger.debug("    (cache not checked)");
						}
					}
				}
				if(true){
					logger.debug("------------------------------------------");
					//-- 初回アクセス時のみキャッシュを乗せるチェックを行う
					//-- 乗っていない場合にのみ乗せる
					logger.debug("parameter cache start");
					// Fills first's empty cache from the current request; example: no uid first,
					// uid=abc later caches "abc", then uid=xyz fails the check above.
					for(Iterator itr=cacheKeyMap.entrySet().iterator();itr.hasNext();){
						Map.Entry entry = (Map.Entry)itr.next();
						String cacheKey = (String)entry.getKey();
						String origKey = (String)entry.getValue();
						String firstVal = this.get(cacheKey).toString();
						String currVal = that.get(origKey).toString();
						if( hasValue(currVal) && isNullOrEmpty(firstVal) ){
							logger.debug("--->PUT INTO THE FIRST CACHE:"+origKey+"("+currVal+")");
							this.put(cacheKey, currVal);
						}
					}logger.debug("paramter cache end");
					logger.debug("------------------------------------------");
				}
				return result;
			}
			logger.debug("KeySet before/after are not equal.");
			logger.debug( "before: "+ks1 );
			logger.debug( "after : "+ks2 );
			// Key sets that differ count as different devices.
			return false;
		}
		
		private boolean hasValueBoth(String s1, String s2){ return hasValue(s1) && hasValue(s2); }
		private boolean hasValue(String s){ return !(s==null) && (s.length() > 0); }
		private boolean isNullOrEmpty(String s){ return (s==null) || (s.length() == 0); }
	}
}
