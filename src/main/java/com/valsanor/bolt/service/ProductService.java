package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Set;

/**
 * Manage calls to all product APIs.
 */
public interface ProductService {

	/**
	 * Set the number of active engineers in the account.
	 * 
	 * 
	 * @param logContext  The log context.
	 * @param uniqueId     	   	the user's unique id.
	 * @param email            	User email
	 * @param name             	User name
	 * @param engCountStr 		Number of active engineers for the upcoming month
	 * @return True if the active engineers count was successfully updated
	 */		
	public boolean updateActiveUsersCount(LogContext logContext, String uniqueId, String email, String name, String engCountStr);

	/**
	 * Gets all the organization's products.
	 * 
	 * @param logContext       the log context
	 * @param uniqueId     	   the user's unique id
	 * @param email            User email
	 * @param name             User name
	 * @return - list of products
	 */	
	public List<Product> getAllProducts(LogContext logContext, String uniqueId, String email, String name);

	/**
	 * Gets a product by its unique git id
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param email            User email
	 * @param name             User name
	 * @return - the product
	 */	
	public Product getProductByRepoId(LogContext logContext, String uniqueId, String email, String name);

	/**
	 * Gets a product by its Github Installation Id
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param email            User email
	 * @param name             User name
	 * @return - the product
	 */	
	public Product getProductByAccountId(LogContext logContext, String uniqueId, String email, String name);

	/**
	 * Gets a product by its name
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param email            User email
	 * @param name             User name
     * @param productName	   The product Name.
	 * @return - the product
	 */	
	public Product getProductByName(LogContext logContext, String uniqueId, String email, String name, String productName);

	/**
	 * Gets the assigned agent group and environment
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param email            User email
	 * @param name             User name
	 * @return Assignment object containing all the assigned agents and environment
	 */		
	public Assignment getProductAssignment(LogContext logContext, String uniqueId, String email, String name);

	/**
	 * Create a default Mend product
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param email            User email
	 * @param organizationName 	Name of the organization to create the product under
	 * @return a new Mend default product
	 */	
	public Product createDefaultProduct(ScmLogContext logContext, String uniqueId, String email, String organizationName);

	/**
	 * Gets a product name by its unique id
	 * 
	 * @param logContext  The log context.
	 * @param scmRepositoryId  The product unique id.
	 * @return Product name
	 */	
	public String getProductName(ScmLogContext logContext, String scmRepositoryId);

	/**
	 * Rename product.
	 * 
	 * @param logContext  The log context.
     * @param uniqueId     	   The user's unique id.
	 * @param gitProductName   	Product name as it appears in Git
	 * @param oldName           Old product name
	 * @param wsProductName     Product name in Mend
	 * @param productId 		The product unique id.
	 */	
	public void renameProduct(ScmLogContext logContext, String uniqueId, String gitProductName, String oldName, String wsProductName, String productId);

	/**
	 * Create new Mend product 
	 * 
     * @param logContext  Log context
     * @param uniqueId 		  The user's unique id
	 * @param email            User email
	 * @param name             User name
	 * @param scmProductId     The product's unique alphanumeric id under the appropriate SCM
	 * @param wsOrgId          The Mend organization's unique alphanumeric id
	 * @param productName          The name of the product to create in Mend
	 * @param productIsPrivate If true, this project is private
	 * @param productIsForked  If true, this project is forked
	 * @param defaultBranch    The product's default branch
	 * @param description      Project's description
	 * @return Newly created Mend product
	  */	
	public Product createScmProduct(ScmLogContext logContext, String uniqueId, String email, String name, String scmProductId,  String wsOrgId, String productName,
			boolean productIsPrivate, boolean productIsForked, String defaultBranch, String description);

	/**
	 * Create new Mend product with no description and default branch
	 * 
     * @param logContext  Log context
     * @param uniqueId 		  The user's unique id
	 * @param email            User email
	 * @param name             User name
	 * @param scmProductId     The product's unique alphanumeric id under the appropriate SCM
	 * @param wsOrgId          The Mend organization's unique alphanumeric id
	 * @param productName          The name of the product to create in Mend
	 * @param productIsPrivate If true, this project is private
	 * @param productIsForked  If true, this project is forked
	 * @return Newly created Mend product
	 */	
	public Product createScmProduct(ScmLogContext logContext, String uniqueId, String email, String name, String scmProductId, String wsOrgId, String productName,
			boolean productIsPrivate, boolean productIsForked);

	/**
	 * Delete a product
	 * 
	 * @param logContext    The log context.
     * @param uniqueId     	Mend org token
	 * @param email         User email
	 * @param orgId			The product's organization id
	 * @param productId     product id to run the scan for
	 * @param runInScs      Run in SCS?
	 * @return 				If delete was successfully executed then the deleted product is returned otherwise null
	 */		
	public Product deleteProduct(ScmLogContext logContext, String uniqueId, String email, String orgId, String productId, boolean runInScs);

	/**
	 * Delete product by repository. Intended for record archiving purposes only.
	 * 
	 * @param logContext    The log context.
     * @param uniqueId     	Mend org token
	 * @param email         User email
	 * @param orgId			The product's organization id
	 * @param scmProductId 	Product's Git id
	 * @return If delete was successfully executed then true is returned otherwise false
	 */		
	public boolean deleteProduct(ScmLogContext logContext, String uniqueId, String email, String orgId, String scmProductId);

	/**
	 * Get the an product's attributes
	 * 
	 * @param logContext    Context for logging related messages
     * @param uniqueId     	the calling organization's unique id
	 * @param email  Current datetime
	 * @param product	   The product to get the values for
	 * @return All of the organization's entity attributes
	 */	
	public List<EntityAttribute> getEntityAttributes(LogContext logContext, String uniqueId, String email, Product product);


	/**
	 * Returns nothing, unlike deleteProductAttributesByInstallationId, which reports the deleted
	 * products.
	 */
	public void deleteProductEntityAttributesByPrefix(ScmLogContext logContext, String uniqueId, String email, String name, String value);
	/**
	 * Delete all product attributes by installation id
	 * 
	 * @param logContext    Context for logging related messages
	 * @param uniqueId   Mend org key
	 * @param email 		Source control type
	 * @param name Installation Id
	 * @param value - Attrubute type (e.g. DOMAIN, INSTALLATION)
	 * @return Deleted products
	 */
	public Set<String> deleteProductAttributesByInstallationId(LogContext logContext, String uniqueId, String email, String name, EntityAttributeType value);

	/**
	 * Delete all org's products (scans and repos directory will remain intact).
	 * 
	 * @param logContext    Context for logging related messages
	 * @param uniqueId   	WS organization unique id to delete
	 * @param email 		Archive token
	 * @param name          Current datetime
	 * @param force 	  	Force delete
	 */
	public void deleteOrgProducts(ScmLogContext logContext, String uniqueId, String email, String name, boolean force);

	
	/**
	 * Delete product by repository id. Intended for record archiving purposes only.
	 * 
	 * @param logContext    Context for logging related messages
	 * @param uniqueId     	Organization unique id
	 * @param email			Product Id
	 * @param name 			Current datetime
	 */
	public void deleteProductByRepositoryId(ScmLogContext logContext, String uniqueId, String email, String name);
	

	
	/**
	 * Overload of the four-argument form that also takes an accountId and a runInScs flag.
	 */
	public void deleteProductByRepositoryId(ScmLogContext logContext, String uniqueId, String email, String name, String accountId, boolean runInScs);
	
	/**
	 * Delete product attributes
	 * 
	 * @param logContext    Context for logging related messages
     * @param uniqueId     	Mend org token
	 * @param email 		User Email
	 * @param name 			User Name
	 * @param attributeName	The attribute's expected value
	 */	
	public void deleteProductAttributes(ScmLogContext logContext, String uniqueId, String email, String name, String attributeName);
	
	/**
	 * Get all of the organization's Mend policies
	 * 
	 * @param logContext    	Context for logging related messages
     * @param uniqueId   		Mend org key
	 * @param email 			Product id
	 * @param name 				Product branch id
	 * @return	All of the product's Mend policies
	 */		
	public List<Policy> getProductPolicies(LogContext logContext, String uniqueId, String email, String name);
	
	public List<String> createProductGroups(LogContext logContext, String uniqueId, String email, String name, String wsOrgId, String groupType);

	/**
	 * Overload taking a plain LogContext and a whole Product. The other deleteProductAttributes
	 * takes a ScmLogContext and an attribute name string.
	 */
	public void deleteProductAttributes(LogContext logContext, String uniqueId, String email, Product product);
	
}
