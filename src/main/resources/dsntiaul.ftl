<#-- DSNTIAUL unload job, rendered by DsntiaulUnloadService with the keys of its toModel. -->
<#-- A new catalogued dataset; SYSREC00 and SYSPUNCH share the unit and space. -->
<#macro newDataset dd dsn>
//${dd} DD DSN=${dsn},
//            DISP=(NEW,CATLG,DELETE),
<#if deviceUnit?trim?has_content>
//            UNIT=${deviceUnit?trim},
</#if>
//            SPACE=(${spaceUnit!},(${primarySpace?c},${secondarySpace?c}))
</#macro>
<#assign jobParams = []>
<#if jobClass?has_content><#assign jobParams += ["CLASS=" + jobClass]></#if>
<#if msgClass?has_content><#assign jobParams += ["MSGCLASS=" + msgClass]></#if>
<#if notify?has_content><#assign jobParams += ["NOTIFY=" + notify]></#if>
//${jobName} JOB ${accountingInfo!},'${programmerName!}'<#list jobParams>,
//             <#items as param>${param}<#sep>,</#items></#list>
//UNLOAD   EXEC PGM=IKJEFT01,DYNAMNBR=20
//STEPLIB  DD DISP=SHR,DSN=${dsnLoadLib}
<#if dsnExitLib?trim?has_content>
//         DD DISP=SHR,DSN=${dsnExitLib?trim}
</#if>
//SYSTSPRT DD SYSOUT=*
//SYSPRINT DD SYSOUT=*
<@newDataset dd="SYSREC00" dsn=sysrec00/>
<@newDataset dd="SYSPUNCH" dsn=syspunch/>
//SYSTSIN  DD *
 DSN SYSTEM(${db2Subsystem})
 RUN PROGRAM(DSNTIAUL) PLAN(${plan}) PARMS('SQL')
 END
/*
//SYSIN    DD *
${sql}
/*
