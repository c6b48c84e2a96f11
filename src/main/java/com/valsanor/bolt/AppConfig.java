/*
 * Wires the application's shared infrastructure and remote-service clients into a Spring context,
 * alongside bean definitions loaded from two XML files under the BOLT4SCM_HOME location. Most
 * services take the IoC container rather than their real collaborators, so Spring cannot see those
 * dependencies from the parameters. Explicit depends-on declarations supply the creation order
 * instead: the container first, then the connector, then the services that talk through it. The
 * organization service also gets a version string read from a classpath properties file.
 */
package com.valsanor.bolt;

import com.valsanor.bolt.sast.service.impl.SastServiceImpl;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.AlertService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.EmailProducerService;
import com.valsanor.bolt.service.KpiService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectApprovalRequestService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ReportService;
import com.valsanor.bolt.service.SastService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.service.impl.EmailProducerServiceImpl;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.bolt.ws.connector.impl.WsConnectorImpl;
import com.valsanor.bolt.ws.service.WsAgentServiceImpl;
import com.valsanor.bolt.ws.service.WsAlertServiceImpl;
import com.valsanor.bolt.ws.service.WsArtifactServiceImpl;
import com.valsanor.bolt.ws.service.WsKpiServiceImpl;
import com.valsanor.bolt.ws.service.WsOrganizationServiceImpl;
import com.valsanor.bolt.ws.service.WsProductServiceImpl;
import com.valsanor.bolt.ws.service.WsProjectApprovalRequestServiceImpl;
import com.valsanor.bolt.ws.service.WsProjectServiceImpl;
import com.valsanor.bolt.ws.service.WsReportServiceImpl;
import com.valsanor.bolt.ws.service.WsUserServiceImpl;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.crypto.AesCryptoImpl;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.email.MailService;
import com.valsanor.common.filesystem.FileSystem;
import com.valsanor.common.imp.cahching.CacheFactoryImpl;
import com.valsanor.common.imp.configuration.ConfigurationMgrImpl;
import com.valsanor.common.imp.email.MailServiceImpl;
import com.valsanor.common.imp.filesystem.FileSystemImpl;
import com.valsanor.common.imp.ioccontainer.IocSpringContainerImp;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.imp.licenseKey.LicenseKeyUtilsImpl;
import com.valsanor.common.imp.logger.LoggerFactory4jJImpl;
import com.valsanor.common.imp.reflection.ReflectionsImp;
import com.valsanor.common.imp.storage.AzureBlobObjectStorageImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.licenseKey.LicenseKeyUtils;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.reflections.ReflectionsHelper;
import com.valsanor.common.storage.ObjectStorage;

import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.ImportResource;

/**
 * The placeholder is resolved when the context starts; if BOLT4SCM_HOME cannot be resolved or
 * either file is absent, startup fails.
 */
@Configuration
@ImportResource( {
"file:${BOLT4SCM_HOME}/module.xml",
"file:${BOLT4SCM_HOME}/service.xml"})
public class AppConfig {

    // Wraps the running application context so other beans can fetch collaborators from it; most
    // other beans here receive this object.
    @Bean(name = "IocContainer" )
    public IocContainer iocContainer(ApplicationContext context){
        return new IocSpringContainerImp(context);
    }
	
    @Bean(name = "ReflectionsHelper" )
	public ReflectionsHelper reflectionsHelper(){
		return new ReflectionsImp();
	}
	
    @Bean(name = "JsonSerializer" )
	public JsonSerializer jsonSerializer(){
		return new GoogleJsonSerializerImpl();
	}

	@Bean(name = "FileSystem" )
	public FileSystem fileSystem(){
		return new FileSystemImpl();
	}
	
	@Bean(name = "LoggerFactory" )
	public LoggerFactory loggerFactory(){
		return new LoggerFactory4jJImpl();
	}
	
	@Bean(name = "CacheFactory" )
	@DependsOn("IocContainer")
	public CacheFactory cacheFactory(IocContainer ioc){
		return new CacheFactoryImpl( ioc );
	}
	
	// Takes only the container, so the depends-on naming ConfigurationMgr is what guarantees the
	// configuration manager exists before this storage client is built.
	@Bean(name = "ObjectStorage" )
	@DependsOn({ "IocContainer" , "ConfigurationMgr" })
	public ObjectStorage objectStorage(IocContainer ioc){
		return new AzureBlobObjectStorageImpl(ioc);
	}
		
	// Passes the name BOLT4SCM_HOME, the same location used by the XML imports; the LoggerFactory
	// parameter alone already makes that bean exist first.
	@Bean(name = "ConfigurationMgr" )
	@DependsOn({"LoggerFactory"})
	public ConfigurationMgr configManager( LoggerFactory loggerFactory ){
        return new ConfigurationMgrImpl( loggerFactory, "BOLT4SCM_HOME" );
	}

	// Gets the logger factory directly, so the depends-on only restates an order the parameter
	// already imposes.
	@Bean(name = "AesCrypto" )
	@DependsOn({"LoggerFactory"})
	public Crypto aesCrypto( LoggerFactory loggerFactory ){
        return new AesCryptoImpl( loggerFactory );
	}

	// Each Ws service below depends on WsConnector by name because it receives only the container;
	// without this declaration Spring could build the service before the connector exists.
	@Bean(name = "AgentService" )
	@DependsOn("WsConnector" )
	public AgentService agentServiceImpl(IocContainer ioc){
		return new WsAgentServiceImpl(ioc);
	}

	@Bean(name = "AlertService" )
	@DependsOn("WsConnector" )
	public AlertService alertServiceImpl(IocContainer ioc){
		return new WsAlertServiceImpl(ioc);
	}

	@Bean(name = "ArtifactService" )
	@DependsOn("WsConnector" )
	public ArtifactService artifactServiceImpl(IocContainer ioc){
		return new WsArtifactServiceImpl(ioc);
	}

	// The version is looked up once, when this bean is created; it may be empty or null, as
	// described on getIntegrationVersion.
	@Bean(name = "OrganizationService" )
	@DependsOn("WsConnector" )
	public OrganizationService organizationServiceImpl(IocContainer ioc){
		return new WsOrganizationServiceImpl(ioc, getIntegrationVersion());
	}

	@Bean(name = "ProductService" )
	@DependsOn("WsConnector" )
	public ProductService productServiceImpl(IocContainer ioc){
		return new WsProductServiceImpl(ioc);
	}
	
	@Bean(name = "ProjectService" )
	@DependsOn("WsConnector" )
	public ProjectService projectServiceImpl(IocContainer ioc){
		return new WsProjectServiceImpl(ioc);
	}

	@Bean(name = "UserService" )
	@DependsOn("WsConnector" )
	public UserService userService(IocContainer ioc){
		return new WsUserServiceImpl(ioc);
	}

	@Bean(name = "ProjectApprovalRequestService" )
	@DependsOn("WsConnector" )
	public ProjectApprovalRequestService projectApprovalRequestServiceImpl(IocContainer ioc){
		return new WsProjectApprovalRequestServiceImpl(ioc);
	}

	@Bean(name = "ReportService" )
	@DependsOn("WsConnector" )
	public ReportService reportServiceImpl(IocContainer ioc){
		return new WsReportServiceImpl(ioc);
	}

	@Bean(name = "MailService")
	@DependsOn("IocContainer")
	public MailService mailService(IocContainer ioc) {
		return new MailServiceImpl(ioc);
	}

	@Bean(name = "EmailProducerService")
	@DependsOn("IocContainer")
	public EmailProducerService emailProducerService(IocContainer ioc) {
		return new EmailProducerServiceImpl(ioc);
	}

	// Has neither parameters nor depends-on, so Spring may create it at any point.
	@Bean(name = "LicenseKeyUtils")
	public LicenseKeyUtils licenseKeyUtils() { return new LicenseKeyUtilsImpl(); }

	// Unlike the Ws services, this one waits only for the container, not for WsConnector.
	@Bean(name = "SastService")
	@DependsOn("IocContainer")
	public SastService sastService(IocContainer ioc) { return new SastServiceImpl(ioc); }

	@Bean(name = "KpiService")
	@DependsOn("WsConnector")
	public KpiService kpiService(IocContainer ioc) { return new WsKpiServiceImpl(ioc); }

	// Built right after the container; the Ws services above name it in their depends-on so it is
	// created before any of them.
	@Bean(name = "WsConnector" )
	@DependsOn("IocContainer" )
	public WsConnector wsConnector(IocContainer ioc){
		return new WsConnectorImpl(ioc);
	}

	// Reads module.version from HealthCheck.properties on the classpath. Any failure leaves the
	// empty string, including a missing file, where the stream is null and loading it throws. A
	// file without the key yields null, since getProperty returns null for absent keys.
	private String getIntegrationVersion() {
		String integrationVersion = "";
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("/HealthCheck.properties");
			Properties prop = new Properties();
			prop.load(resourceAsStream);
			integrationVersion = prop.getProperty("module.version");
		} catch (Exception ex) {}
		return integrationVersion;
	}

}
