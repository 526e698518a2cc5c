<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<profile id='RuskinProfile' timestamp='1700000000000'>
  <properties size='1'>
    <property name='org.eclipse.equinox.p2.environments' value='osgi.ws=gtk,osgi.os=linux'/>
  </properties>
  <units size='1'>
    <unit id='com.jalrivio.ruskin.rcp.product' version='1.0.0'>
      <properties size='2'>
        <property name='org.eclipse.equinox.p2.name' value='Ruskin'/>
        <property name='org.eclipse.equinox.p2.type.group' value='true'/>
      </properties>
      <provides size='1'>
        <provided namespace='org.eclipse.equinox.p2.iu' name='com.jalrivio.ruskin.rcp.product' version='1.0.0'/>
      </provides>
      <touchpoint id='null' version='0.0.0'/>
    </unit>
  </units>
  <iusProperties size='1'>
    <iuProperties id='com.jalrivio.ruskin.rcp.product' version='1.0.0'>
      <properties size='1'>
        <property name='org.eclipse.equinox.p2.type.root' value='true'/>
      </properties>
    </iuProperties>
  </iusProperties>
</profile>
